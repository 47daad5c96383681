/*
 * Computes a quadratic ease-out value that moves from startValue to startValue plus changeInValue
 * as currentTime goes from zero to duration.
 */
package uk.co.valvavio.android.tools.util;

public class AnimationUtil {

	public static int quadraticOutEase(final float currentTime, final float startValue, final float changeInValue, final float duration) {
		
		float t = currentTime/duration;
	    // With t = 0.5 this gives 0.75 of the change; the int cast truncates toward zero.
	    return (int) (-changeInValue * t * (t-2) + startValue);
	                                                                 
	}
}
