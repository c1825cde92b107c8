/*
 * Defines the one-byte operation codes for fixed 12-byte pipe packets, each code a distinct single
 * bit. valueOf maps a received byte back to its operation.
 */
package jeus.io.impl.nio;

public interface PipeConstants {
	int PIPE_PACKET_SIZE = 12; // bytes

	/**
	 * Besides the generated valueOf(String), the enum adds valueOf(byte) for decoding.
	 */
	enum PipeOps {
		UNKNOWN {
			@Override public byte getByte() {
				return 0b00000000;
			}
		},
		UPDATE {
			@Override public byte getByte() {
				return 0b00000001;
			}
		},
		UNREGISTER {
			@Override public byte getByte() {
				return 0b00000010;
			}
		},
		CLOSE {
			@Override public byte getByte() {
				return 0b00000100;
			}
		},
		PENDING_READ {
			@Override public byte getByte() {
				return 0b00001000;
			}
		},
		CUSTOM_INT_DATA {
			@Override public byte getByte() {
				return 0b00010000;
			}
		},
		UPDATE_IDLE_TIMEOUT {
			@Override
			public byte getByte() {
				return 0b00100000;
			}
		},
		KEEP_AWAY_FROM_IDLE_TIMEOUT {
			@Override
			public byte getByte() {
				return 0b01000000;
			}
		};

		public abstract byte getByte();

		/**
		 * Matching is exact: zero, an unlisted bit, or a byte with more than one bit set, such as
		 * 0b00000011, yields UNKNOWN rather than any single operation.
		 */
		public static PipeOps valueOf(byte code) {
			if (code == UPDATE.getByte()) {
				return UPDATE;
			} else if (code == UNREGISTER.getByte()) {
				return UNREGISTER;
			} else if (code == CLOSE.getByte()) {
				return CLOSE;
			} else if (code == PENDING_READ.getByte()) {
				return PENDING_READ;
			} else if (code == CUSTOM_INT_DATA.getByte()) {
				return CUSTOM_INT_DATA;
			} else if (code == UPDATE_IDLE_TIMEOUT.getByte()) {
				return UPDATE_IDLE_TIMEOUT;
			} else if (code == KEEP_AWAY_FROM_IDLE_TIMEOUT.getByte()) {
				return KEEP_AWAY_FROM_IDLE_TIMEOUT;
			} else {
				return UNKNOWN;
			}
		}
	}
}
