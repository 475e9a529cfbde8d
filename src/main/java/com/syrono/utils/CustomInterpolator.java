/*
 * Adds no methods; any implementation is simply an Interpolator.
 */
package com.syrono.utils;

import android.view.animation.Interpolator;

public interface CustomInterpolator extends Interpolator {
}
