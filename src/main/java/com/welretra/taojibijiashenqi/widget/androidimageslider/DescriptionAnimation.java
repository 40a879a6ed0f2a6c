package com.welretra.taojibijiashenqi.widget.androidimageslider;

/**
 * The slide-description animation that SliderLayout.setCustomAnimation accepts. It would animate a
 * slide's description bar; the slides used here (DefaultSliderView) have none, so it has nothing to
 * animate.
 */
public class DescriptionAnimation {
}
