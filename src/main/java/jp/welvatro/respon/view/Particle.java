package jp.welvatro.respon.view;

/**
 * Holds one particle's value, alpha and width, with alpha kept as an integer reduced modulo 256.
 */
public class Particle {
	private float value = 0;
	private int alpha = 255;	// particleの透過度
	private float width = 1;	// particleの幅

    public void setVal(float val) {
        this.value = val;
    }

    public float getVal() {
        return this.value;
    }

    public void setAlpha(float alpha) {
        // The remainder is taken before truncation, e.g. 300.7 gives 44.7 and then 44.
        this.alpha = (int) (alpha % 256);
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return this.width;
    }
}
