/*
 * Turns raw signature-capture bytes into a point list sized to the drawn area. parseSigCapData
 * decodes the bytes as text and has UppSigCapDecoder turn that text into pen nodes. It then
 * gathers points and pen-up markers while tracking the x and y extremes, and finally shifts and
 * flips every drawn point against those extremes before building the result.
 */
package com.valrefen.upp.sigcap;

import com.valrefen.poilib.sigcap.SigCapData;
import com.valrefen.poilib.sigcap.SigCapDecodeNode;
import com.valrefen.poilib.sigcap.SigCapPoint;
import com.valrefen.upp.UppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UppSigCapData extends SigCapData {
	
	private UppSigCapData(SigCapPoint[] points, int width, int height, boolean hasErrors) {
		super(points, width, height, hasErrors);
	}
	
	public static UppSigCapData parseSigCapData(byte[] bytes) {
		List<SigCapPoint> points = new ArrayList<>();
		// Order is minX, minY, maxX, maxY; starting each at the opposite extreme lets the first
		// drawn point set all four.
		short[] boundaries = { Short.MAX_VALUE, Short.MAX_VALUE, Short.MIN_VALUE, Short.MIN_VALUE};
		// Stays true unless an EOF node is met, in which case it takes that node's suspect flag.
		AtomicBoolean hasErrors = new AtomicBoolean(true);
		
		List<SigCapDecodeNode> input = UppSigCapDecoder.parseData(new String(bytes, UppConstants.UPP_CHARSET));
		extractPointsAndBoundaries(input, points, boundaries, hasErrors);
		
		// Inclusive span: x running from 10 to 110 gives width 101.
		int width = boundaries[2] - boundaries[0] + 1;
		int height = boundaries[3] - boundaries[1] + 1;
		
		normalizePoints(points, boundaries[0], boundaries[3]);
		SigCapPoint[] arr = points.toArray(new SigCapPoint[0]);
		
		return new UppSigCapData(arr, width, height, hasErrors.get());
	}
	
	/**
	 * Pen-up nodes become PEN_UP markers without touching the bounds, DOWN and GOING_DOWN nodes
	 * are handled alike, and EOF carries only the error flag; any other pen state adds nothing.
	 */
	private static void extractPointsAndBoundaries(List<SigCapDecodeNode> input, List<SigCapPoint> points, short[] boundaries, AtomicBoolean hasErrors) {
		for (SigCapDecodeNode i : input) {
			switch (i.getPenState()) {
				case UP:
					points.add(SigCapPoint.PEN_UP);
					break;
				case DOWN:
				case GOING_DOWN:
					short x = i.getPosition().getX();
					if (x < boundaries[0]) boundaries[0] = x;
					if (x > boundaries[2]) boundaries[2] = x;
					
					short y = i.getPosition().getY();
					if (y < boundaries[1]) boundaries[1] = y;
					if (y > boundaries[3]) boundaries[3] = y;
					
					points.add(new SigCapPoint(x, y));
					break;
				case EOF:
					hasErrors.set(i.isSuspect());
					break;
			}
		}
	}
	
	/**
	 * Rewrites the list in place and leaves PEN_UP markers untouched.
	 */
	private static void normalizePoints(List<SigCapPoint> points, int minX, int maxY) {
		for (int i = 0; i < points.size(); i++) {
			SigCapPoint point = points.get(i);
			if (!point.isPenUp()) {
				// Shifts x to start at 0 and flips the vertical axis so the highest input y
				// becomes 0: with minX 10 and maxY 80, point (10, 50) becomes (0, 30).
				short x = (short) (point.getX() - minX);
				short y = (short) (maxY - point.getY());
				points.set(i, new SigCapPoint(x, y));
			}
		}
	}
}
