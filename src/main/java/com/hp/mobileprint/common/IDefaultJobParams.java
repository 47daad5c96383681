/*
 * Gives default job parameters as a Bundle and accepts updated ones.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface IDefaultJobParams {
	public abstract Bundle getJobParams();
	public abstract void updateJobParams(Bundle bundle);
}
