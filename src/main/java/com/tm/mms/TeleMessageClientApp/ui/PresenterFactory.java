/*
 * Builds a presenter by reflection from a class name and calls its (Context, ViewInterface,
 * SlideshowModel) constructor. Any failure is logged under its kind and ends in null.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;

import java.lang.reflect.Constructor;

/**
 * Makes presenters by their simple class name, looked up in this package.
 */
public class PresenterFactory {

    private static final String TAG = "PresenterFactory";
    /**
     * Ends with a dot, so a bare class name can be appended directly.
     */
    private static final String PRESENTER_PACKAGE = PresenterFactory.class.getPackage().getName() + ".";

    /**
     * Returns null when the class is not there or cannot be made.
     */
    public static Presenter getPresenter(String className, Context context, ViewInterface view, SlideshowModel model) {
        try {
            // A name with any dot in it is taken as fully qualified and used as it is.
            if (className.indexOf(".") == -1) {
                className = PRESENTER_PACKAGE + className;
            }
            Class<?> c = Class.forName(className);
            // Only a public constructor with exactly these three parameter types is found. A
            // subclass without one ends in NoSuchMethodException.
            Constructor<?> constructor = c.getConstructor(Context.class, ViewInterface.class, SlideshowModel.class);
            return (Presenter) constructor.newInstance(context, view, model);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Type not found: " + className, e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No such constructor in " + className, e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception making " + className, e);
        }
        return null;
    }
}
