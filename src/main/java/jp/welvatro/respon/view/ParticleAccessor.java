/*
 * Bridges the tween engine to Particle. Each tween-type constant picks which Particle properties a
 * tween reads and writes: getValues copies the current values out, and setValues pushes the
 * interpolated values back in. An unknown type writes nothing.
 */
package jp.welvatro.respon.view;

import aurelienribon.tweenengine.TweenAccessor;

public class ParticleAccessor implements TweenAccessor<Particle> {

    /**
     * Tween-type ids passed to Tween.to. VALUE_WIDTH animates val and width together as a
     * two-component tween.
     */
    public static final int VALUE = 1;
    public static final int ALPHA = 2;
    public static final int WIDTH = 3;
    public static final int VALUE_WIDTH = 4;

    @Override
    public int getValues(Particle target, int tweenType, float[] returnValues) {
        // Returns how many slots it filled, which tells the engine how many components to
        // interpolate. An unknown type fills none and returns -1.
        switch (tweenType) {
        case VALUE:
            returnValues[0] = target.getVal();
            return 1;
        case ALPHA:
            returnValues[0] = target.getAlpha();
            return 1;
        case WIDTH:
            returnValues[0] = target.getWidth();
            return 1;
        case VALUE_WIDTH:
            returnValues[0] = target.getVal();
            returnValues[1] = target.getWidth();
            return 2;
        default:
            return -1;
        }
    }

    @Override
    public void setValues(Particle target, int tweenType, float[] newValues) {
        switch (tweenType) {
        case VALUE:
            target.setVal(newValues[0]);
            break;
        case ALPHA:
            target.setAlpha(newValues[0]);
            break;
        case WIDTH:
            target.setWidth(newValues[0]);
            break;
        case VALUE_WIDTH:
            target.setVal(newValues[0]);
            target.setWidth(newValues[1]);
            break;
        }

    }

}
