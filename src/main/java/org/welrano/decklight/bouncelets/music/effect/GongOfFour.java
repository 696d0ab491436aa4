/*
 * Thickens a tone by averaging the source with three copies played at slightly different speed
 * ratios, so the copies drift against each other and beat. The three ratio ports are read into
 * fields in updateParameters, and the wrapper built by createTranform reads those fields on every
 * sample. The reported period is stretched by a cycle count taken from the ratios, so it covers
 * the time until the four copies line up again.
 */
package org.welrano.decklight.bouncelets.music.effect;

import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.music.Tone;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.utils.Severity;

public class GongOfFour extends ToneEffect {

	/**
	 * Each ratio multiplies the time passed to the source, so a ratio above 1 plays that copy
	 * faster and higher; the allowed range is 0.8 to 1.25.
	 */
	public InDouble inRatio1 = new InDouble("ratio1", "First ratio", 1.006, 0.8, 1.25);
	public InDouble inRatio2 = new InDouble("ratio2", "Second ratio", 1.01, 0.8, 1.25);
	public InDouble inRatio3 = new InDouble("ratio3", "Third ratio", 1.014, 0.8, 1.25);

	public GongOfFour() {
		super("music.effect.gongof4", "Musical design pattern ;-)");
		inRatio1.setScaleType(ScaleType.CUBEROOT);
		inRatio2.setScaleType(ScaleType.CUBEROOT);
		inRatio3.setScaleType(ScaleType.CUBEROOT);
		inRatio1.setSkillType(SkillType.SIMPLIFIED);
		inRatio2.setSkillType(SkillType.SIMPLIFIED);
		inRatio3.setSkillType(SkillType.SIMPLIFIED);
	}


	private double ratio1, ratio2, ratio3;

	/**
	 * Number of source periods after which the four copies realign; it is kept as a double but
	 * always holds a whole number.
	 */
	private double cycles;

	@Override
	protected boolean isModified() {
		if (inRatio1.isModified() || inRatio2.isModified() || inRatio3.isModified()) return true;
		return false;
	}

	@Override
	protected void updateParameters() {
		ratio1 = inRatio1.read();
		ratio2 = inRatio2.read();
		ratio3 = inRatio3.read();
		// The (int) cast truncates, so a quotient of 4.9 gives 4 cycles.
		cycles = (int)(1 / AudioMath.gcd(1, ratio1, ratio2, ratio3));
		super.log(GraphErrorType.Information, Severity.Debug, "*** Cycles: " + cycles);
	}

	@Override
	protected Tone createTranform(Tone source) {
		return new ToneWrapper(this, source) {
			@Override
			public double getSample(double offTime, double begTime, double endTime) {
				double s0 = source.getSample(offTime, begTime, endTime);
				// Offset, begin and end times are all scaled by the same ratio, so each copy is
				// the whole source replayed faster or slower.
				double s1 = source.getSample(offTime * ratio1, begTime * ratio1, endTime * ratio1);
				double s2 = source.getSample(offTime * ratio2, begTime * ratio2, endTime * ratio2);
				double s3 = source.getSample(offTime * ratio3, begTime * ratio3, endTime * ratio3);
				// Dividing by four keeps the mix within the source's range when all four copies
				// peak together.
				return (s0 + s1 + s2 + s3) / 4;
			}
			@Override
			public double getPeriod() {
				// Repeats the source period cycles times, so a 0.01 s period with 4 cycles reports
				// 0.04 s.
				return source.getPeriod() * cycles;
			}
		};
	}

}
