/*
 * Recording callbacks: start and stop must be implemented, while errors are ignored unless
 * overridden.
 */
package com.valdelix.baselibrary.listeners;

@SuppressWarnings("all")
public abstract class OnRecordListener {

    public abstract void onStart();

    public abstract void onStop();

    public void onError(Throwable e){}

}
