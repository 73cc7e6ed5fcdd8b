package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.model.SlideshowModel;

/**
 * Draws a message model into a view. Subclasses are made by PresenterFactory, by name, through
 * the (Context, ViewInterface, SlideshowModel) constructor.
 */
public abstract class Presenter {

    protected final Context mContext;
    protected ViewInterface mView;
    protected SlideshowModel mModel;

    public Presenter(Context context, ViewInterface view, SlideshowModel model) {
        mContext = context;
        mView = view;
        mModel = model;
    }

    /**
     * Puts the model into the view.
     */
    public abstract void present();
}
