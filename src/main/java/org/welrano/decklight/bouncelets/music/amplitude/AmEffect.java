package org.welrano.decklight.bouncelets.music.amplitude;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.music.AmCurve;
import org.welrano.decklight.bouncelets.music.ports.InAmCurve;
import org.welrano.decklight.bouncelets.music.ports.OutAmCurve;

/**
 * An effect applied to an AmCurve.
 */
public abstract class AmEffect extends Bouncelet {

	/** Input: the source amplitude curve. */
	public InAmCurve inAmCurve = new InAmCurve("in", "Input amplitude modulation curve");

	/** Output: the resulting amplitude curve. */
	public OutAmCurve outAmCurve = new OutAmCurve("out", "Output amplitude modulation curve");

	/** The result curve. */
	private AmCurve result;

	/**
	 * Instantiates a new am effect.
	 *
	 * @param name
	 *            the name
	 * @param description
	 *            the description
	 */
	public AmEffect(String name, String description) {
		super(name, description);
	}

	/**
	 * Checks if input (other than the amplitude curve) is modified.
	 *
	 * @return true, if input is modified.
	 */
	protected abstract boolean isModified();

	/**
	 * Checks if the curve is modified.
	 *
	 * @return true, if the curve is modified.
	 */
	protected boolean isCurveModified() {
		// Subclasses may override this to add further inputs that require a new curve.
		return inAmCurve.isModified();
	}

	/**
	 * Updates parameters in a subclass-specific way.
	 */
	protected abstract void updateParameters();

	/**
	 * Creates the tranform curve.
	 *
	 * @param source
	 *            the source amplitude curve.
	 * @return the new amplitude curve.
	 */
	protected abstract AmCurve createTranform(AmCurve source);

	@Override
	public void cycle() {
		// Parameters are updated before any rebuild so a new curve sees the current values.
		if (isModified()) {
			updateParameters();
		}
		// A new curve is written only when this returns true; otherwise the previous result stays
		// on the output. Parameter changes alone reach it only through values the curve reads when
		// it is called.
		if (isCurveModified()) {
			AmCurve source = inAmCurve.read();
			result = createTranform(source);
			outAmCurve.write(result);
		}
	}

}
