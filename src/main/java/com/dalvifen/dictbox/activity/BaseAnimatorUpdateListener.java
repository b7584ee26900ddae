/*
 * Abstract base for value-animator frame listeners; subclasses must implement onAnimationUpdate.
 */
package com.dalvifen.dictbox.activity;

import android.animation.ValueAnimator;

abstract class BaseAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
}
