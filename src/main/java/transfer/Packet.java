/*
 * Describes a transfer packet by its opcode, sequence and file id, and turns these into a 5-byte
 * header that can be put before a payload.
 */
package transfer;

import app.util.ByteCodec;
import app.util.CommonUtils;

public class Packet {
	
	public byte opcode;
	
	// These are signed short integers.
	public short sequence; 
	public short fileId;

	/**
	 * Sequence and file id default to 0.
	 */
	public Packet(final byte opp) {
		opcode = opp;
		sequence = 0;
		fileId = 0;
	}

	public Packet(final byte opp, final short packetSequence, final short fileIdentifier) {
		opcode = opp;
		sequence = packetSequence;
		fileId = fileIdentifier;
	}
	
	public byte [] prefixHeader(final byte [] original) {
		return CommonUtils.concat(headerBytes(), original);
	}
	
	/**
	 * Byte 0 is the opcode; bytes 1-2 and 3-4 are the first two bytes that ByteCodec.toBytes
	 * returns for sequence and fileId.
	 */
	public byte [] headerBytes() {
		byte [] answer = new byte[5];
		
		// Opcode
		answer[0] = opcode;
		
		// Sequence
		byte [] fieldBytes = ByteCodec.toBytes(sequence);
		answer[1] = fieldBytes[0];
		answer[2] = fieldBytes[1];
		
		// Identifier
		fieldBytes = ByteCodec.toBytes(fileId);
		answer[3] = fieldBytes[0];
		answer[4] = fieldBytes[1];
		
		// Done
		return answer;
	}
}
