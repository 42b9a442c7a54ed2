/*
 * Decodes signature text into a list of pen nodes with a small state machine. Each character is
 * classified by value as a segment start, coordinate, pen up or unknown. A segment start sets the
 * high bits of an absolute base, and three coordinate characters then supply a 9-bit x and y delta
 * that is added to the running position. ParseState carries the position, partial deltas, current
 * state and a node kept between characters, so characters must be handled in arrival order.
 * Out-of-order input marks nodes as suspect rather than failing, and an EOF node is always
 * appended last.
 */
package com.valrefen.upp.sigcap;

import com.valrefen.poilib.sigcap.SigCapDecodeNode;
import com.valrefen.poilib.sigcap.SigCapPenState;
import com.valrefen.poilib.sigcap.SigCapPoint;

import java.util.ArrayList;
import java.util.List;

class UppSigCapDecoder {
	
	public enum InputType {
		PEN_UP,
		SEG_START,
		COORDINATE,
		UNKNOWN
	}
	
	public enum InputState{
		WAIT_SEG_START,
		WAIT_COORD_DATA_ONLY,
		WAIT_COORD_DATA_1,
		WAIT_COORD_DATA_2,
		WAIT_COORD_DATA_3,
		EOF
	}
	
	/**
	 * Works on the signed byte: below 32 is unknown, 32–95 coordinate, 96–111 segment start,
	 * exactly 112 pen up, and 113–127 unknown; characters 128–255 turn negative when cast to byte
	 * and so also land in unknown.
	 */
	private static InputType getInputType(byte value){
		if(value < 96){ //Coord
			if(value < 32) return InputType.UNKNOWN; //special
			else return InputType.COORDINATE;
		}
		else if(value < 112){ //Seg start
			return InputType.SEG_START;
		}
		else if(value == 112) { //pen up
			return InputType.PEN_UP;
		}
		else {
			return InputType.UNKNOWN;
		}
	}
	
	/**
	 * Null input throws; an empty string yields a list holding only the EOF node.
	 */
	static List<SigCapDecodeNode> parseData(String input) {
		List<SigCapDecodeNode> points = new ArrayList<>();
		if(input == null) throw new IllegalArgumentException("input");
		UppSigCapDecoder.ParseState parseState = new UppSigCapDecoder.ParseState();
		
		for (int i = 0; i < input.length(); i++){
			SigCapDecodeNode retState;
			// Reuses a node a handler kept from the previous character, so the pen-up check can
			// see what came just before.
			if(parseState.retState != null){
				retState = parseState.retState;
			}
			else{
				retState = new SigCapDecodeNode();
			}
			
			//Parse input
			InputType inputType = parseInputType(parseState, input.charAt(i));
			
			//State machine, can return several data based off of context of the input
			switch (inputType) {
				case PEN_UP:
					handlePenUp(parseState, retState, points);
					break;
				case SEG_START:
					handleSegStart(parseState, retState);
					break;
				case COORDINATE:
					handleCoordinate(parseState, retState, points);
					break;
				default:
					// An unknown character drops any partial point and waits for a fresh segment
					// start.
					parseState.state = UppSigCapDecoder.InputState.WAIT_SEG_START;
					parseState.retState = null;
					break;
			}
		}
		
		SigCapDecodeNode eof = new SigCapDecodeNode();
		eof.setPenState(SigCapPenState.EOF);
		points.add(eof);
		return points;
	}
	
	private static InputType parseInputType(ParseState parseState, char charValue) {
		InputType inputType;
		// Characters above 255 cannot fit in a byte, so they are forced to unknown with value 0.
		if (charValue > 255) {
			parseState.value = 0;
			inputType = InputType.UNKNOWN;
		}
		else {
			parseState.value = (byte) charValue;
			inputType = getInputType(parseState.value);
		}
		return inputType;
	}
	
	private static void handlePenUp(ParseState parseState, SigCapDecodeNode retState, List<SigCapDecodeNode> points) {
		// A pen up is expected right after a completed point, that is in WAIT_COORD_DATA_1 with
		// the kept DOWN node; anything else is flagged.
		if (!(parseState.state == InputState.WAIT_COORD_DATA_1 && retState.getPenState() == SigCapPenState.DOWN)) {
			retState.setSuspect(true);
		}
		
		// When the kept node is already UP, as after a previous pen up, the repeat is dropped
		// rather than added, collapsing consecutive pen ups into one node.
		boolean isReturn = (retState.getPenState() == SigCapPenState.UP);
		retState.setPenState(SigCapPenState.UP);
		
		if (!isReturn) {
			parseState.retState = retState.copy();
			points.add(retState);
		}
		else{
			parseState.retState = null;
		}
		parseState.state = InputState.WAIT_SEG_START;
	}
	
	private static void handleSegStart(ParseState parseState, SigCapDecodeNode retState) {
		if (parseState.state != InputState.WAIT_SEG_START && parseState.state != InputState.WAIT_COORD_DATA_1) {
			retState.setSuspect(true);
		}
		
		// Bits 2–3 become x bits 9–10 and bits 0–1 become y bits 9–10: value 0x6D gives lastX 1536
		// and lastY 512.
		parseState.lastX = (parseState.value & 0x0C) << 7;
		parseState.lastY = (parseState.value & 0x03) << 9;
		parseState.dy = 0;
		parseState.dx = 0;
		// The first point of a segment is absolute from this base, so its deltas are not
		// sign-extended.
		parseState.signedCoords = false;
		
		parseState.state = InputState.WAIT_COORD_DATA_ONLY;
		parseState.retState = null;
	}
	
	private static void handleCoordinate(ParseState parseState, SigCapDecodeNode retState, List<SigCapDecodeNode> points) {
		// A coordinate before any segment start is flagged but still decoded as a first byte.
		if (parseState.state == InputState.WAIT_SEG_START) {
			retState.setSuspect(true);
		}
		
		// Maps the 32–95 coordinate range onto a 6-bit value 0–63.
		parseState.value -= 32;
		
		if (parseState.state == InputState.WAIT_COORD_DATA_3) {
			handleCoordinateData3(parseState, retState, points);
		}
		else if(parseState.state == InputState.WAIT_COORD_DATA_2){
			handleCoordinateData2(parseState);
		}
		else{
			handleCoordinateData1(parseState);
		}
	}
	
	private static void handleCoordinateData3(ParseState parseState, SigCapDecodeNode retState, List<SigCapDecodeNode> points) {
		// The third byte supplies the low 3 bits of dx (its bits 3–5) and of dy (bits 0–2): a
		// first byte of 2 (dx 16) and a third byte of 40 give dx 21, moving lastX from 1536 to
		// 1557.
		parseState.dx = parseState.dx | ((parseState.value & 0x38) >> 3);
		parseState.dy = parseState.dy | (parseState.value & 0x07);
		
		parseState.lastX += parseState.dx;
		parseState.lastY += parseState.dy;
		
		//We have a complete 3 data bytes
		retState.setPosition(new SigCapPoint((short) parseState.lastX, (short) parseState.lastY));
		// The added node is GOING_DOWN while the kept copy is set to DOWN, which is what
		// handlePenUp checks for.
		retState.setPenState(SigCapPenState.GOING_DOWN);
		parseState.retState = retState.copy();
		parseState.retState.setPenState(SigCapPenState.DOWN);
		points.add(retState);
		
		//Next points will be 3-byte stuff
		parseState.dy = 0;
		parseState.dx = 0;
		// From here on the 9-bit deltas are signed relative moves.
		parseState.signedCoords = true;
		parseState.state = InputState.WAIT_COORD_DATA_1;
	}
	
	private static void handleCoordinateData2(ParseState parseState) {
		if ((parseState.signedCoords) && ((parseState.value & 0x20) != 0)) //sign extension if msb of byte is set
		{
			parseState.lastY -= (1 << 9);//note the value must still be a int16
		}
		parseState.dy = (parseState.value & 0x3F) << 3;
		
		parseState.retState = null; //still gathering data nothing to return
		parseState.state = InputState.WAIT_COORD_DATA_3;
	}
	
	private static void handleCoordinateData1(ParseState parseState) {
		// Subtracting 512 and then adding the unsigned 9-bit delta yields delta minus 512: a first
		// byte of 63 and third-byte bits 7 give dx 511, a net move of -1.
		if ((parseState.signedCoords) && ((parseState.value & 0x20) != 0)) //sign extension if msb of byte is set
		{
			parseState.lastX -= (1 << 9);//note the value must still be a int16
		}
		parseState.dx = (parseState.value & 0x3F) << 3;
		
		parseState.retState = null; //still gathering data nothing to return
		parseState.state = InputState.WAIT_COORD_DATA_2;
	}
	
	/**
	 * Mutable state shared by all handlers during one parseData call; state starts null, which the
	 * coordinate path treats as a first byte.
	 */
	static class ParseState{
		boolean signedCoords = false;
		int dx = 0;
		int dy = 0;
		int lastX = 0;
		int lastY = 0;
		byte value;
		SigCapDecodeNode retState;
		InputState state;
	}
}
