package org.welrano.decklight.bouncelets.music;

/**
 * One MIDI message: its action, channel (0..15) and two data bytes (for notes the key and the
 * velocity).
 */
public class MidiEvent {

	private final MidiAction action;
	private final int channel;
	private final int data1;
	private final int data2;

	public MidiEvent(MidiAction action, int channel, int data1, int data2) {
		this.action = action;
		this.channel = channel;
		this.data1 = data1;
		this.data2 = data2;
	}

	public MidiAction getAction() {
		return action;
	}

	public int getChannel() {
		return channel;
	}

	public int getData1() {
		return data1;
	}

	public int getData2() {
		return data2;
	}
}
