/*
 * Implements thirty imported interfaces, so every field they declare is inherited and can be read
 * through this class's name without knowing which interface holds it. Fields of an interface are
 * implicitly static and final, so these are read-only values. If two of the interfaces declare a
 * field with the same name, an unqualified use through this class is ambiguous and will not
 * compile. The class also declares twenty-nine empty nested annotation types.
 */
package com.hp.android.printplugin.support;

import com.hp.android.printplugin.support.constants.ConstantsActionReturn;
import com.hp.android.printplugin.support.constants.ConstantsActions;
import com.hp.android.printplugin.support.constants.ConstantsAlignment;
import com.hp.android.printplugin.support.constants.ConstantsAuthentication;
import com.hp.android.printplugin.support.constants.ConstantsBlockedReasons;
import com.hp.android.printplugin.support.constants.ConstantsBorderless;
import com.hp.android.printplugin.support.constants.ConstantsCollation;
import com.hp.android.printplugin.support.constants.ConstantsColorModes;
import com.hp.android.printplugin.support.constants.ConstantsDefaults;
import com.hp.android.printplugin.support.constants.ConstantsDeprecated;
import com.hp.android.printplugin.support.constants.ConstantsDiscovery;
import com.hp.android.printplugin.support.constants.ConstantsDocumentCategory;
import com.hp.android.printplugin.support.constants.ConstantsDuplex;
import com.hp.android.printplugin.support.constants.ConstantsGenericMediaType;
import com.hp.android.printplugin.support.constants.ConstantsJobDone;
import com.hp.android.printplugin.support.constants.ConstantsJobParams;
import com.hp.android.printplugin.support.constants.ConstantsJobState;
import com.hp.android.printplugin.support.constants.ConstantsMediaSize;
import com.hp.android.printplugin.support.constants.ConstantsMediaTrays;
import com.hp.android.printplugin.support.constants.ConstantsMediaType;
import com.hp.android.printplugin.support.constants.ConstantsOrientation;
import com.hp.android.printplugin.support.constants.ConstantsPassEncType;
import com.hp.android.printplugin.support.constants.ConstantsPinPrinting;
import com.hp.android.printplugin.support.constants.ConstantsPrintStatus;
import com.hp.android.printplugin.support.constants.ConstantsPrinterState;
import com.hp.android.printplugin.support.constants.ConstantsProtocol;
import com.hp.android.printplugin.support.constants.ConstantsQuality;
import com.hp.android.printplugin.support.constants.ConstantsRequestResponseKeys;
import com.hp.android.printplugin.support.constants.ConstantsScaling;
import com.hp.android.printplugin.support.constants.TODO_ConstantsToSort;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Various String values used by the Android Print Service project.
 */
public class PrintServiceStrings
        implements ConstantsActionReturn, ConstantsActions, ConstantsAlignment
        , ConstantsAuthentication, ConstantsBlockedReasons, ConstantsBorderless
        , ConstantsCollation, ConstantsColorModes, ConstantsDefaults
        , ConstantsDeprecated, ConstantsDiscovery, ConstantsDocumentCategory
        , ConstantsDuplex, ConstantsGenericMediaType, ConstantsJobDone
        , ConstantsJobParams, ConstantsJobState, ConstantsMediaSize
        , ConstantsMediaTrays, ConstantsMediaType, ConstantsOrientation
        , ConstantsPassEncType, ConstantsPinPrinting, ConstantsPrintStatus
        , ConstantsPrinterState, ConstantsProtocol, ConstantsQuality
        , ConstantsRequestResponseKeys, ConstantsScaling, TODO_ConstantsToSort
{
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker01
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker02
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker03
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker04
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker05
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker06
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker07
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker08
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker09
    {
    }

    /**
     * Same empty, source-only form as the markers above; from other classes it is named
     * PrintServiceStrings.SourceMarker10 unless imported.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker10
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker11
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker12
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker13
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker14
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker15
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker16
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker17
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker18
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker19
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker20
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker21
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker22
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker23
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker24
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker25
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker26
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker27
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker28
    {
    }

    /**
     * Last of the twenty-nine markers, which differ only in name; none is applied anywhere in this
     * class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker29
    {
    }
}
