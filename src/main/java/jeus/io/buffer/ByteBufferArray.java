package jeus.io.buffer;

import java.nio.ByteBuffer;

/**
 * ByteBuffers handed out for a scattering read; restore puts back the positions and limits they
 * had when handed out.
 */
public final class ByteBufferArray {
	private final ByteBuffer[] buffers;
	private final int[] positions;
	private final int[] limits;

	ByteBufferArray(ByteBuffer[] buffers) {
		this.buffers = buffers;
		positions = new int[buffers.length];
		limits = new int[buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			positions[i] = buffers[i].position();
			limits[i] = buffers[i].limit();
		}
	}

	public ByteBuffer[] getBuffers() {
		return buffers;
	}

	public void restore() {
		for (int i = 0; i < buffers.length; i++) {
			buffers[i].limit(limits[i]);
			buffers[i].position(positions[i]);
		}
	}
}
