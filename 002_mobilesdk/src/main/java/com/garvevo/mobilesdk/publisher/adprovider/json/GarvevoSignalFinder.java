/*
 * Extracts numeric signal codes embedded in an ad snippet as "__signal_code__=N;" markers, where N
 * has one to three digits. The regex finds each marker and the MessageFormat pulls out N, which is
 * parsed into the result in order of appearance, with duplicates kept. Returns null rather than an
 * empty array when none are found.
 */
package com.garvevo.mobilesdk.publisher.adprovider.json;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GarvevoSignalFinder {
	
	private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoSignalFinder.class);
	
	private final static String SIGNAL_REGEX_PATTERN = "__signal_code__=[0-9]{1,3};";
	private final static String SIGNAL_PATTERN_WITH_PLACEHOLDER = "__signal_code__={0};";
	private final static MessageFormat SIGNAL_FINDER = new MessageFormat(SIGNAL_PATTERN_WITH_PLACEHOLDER);
	private final static Pattern SIGNAL_PATTERN_FINDER = Pattern.compile(SIGNAL_REGEX_PATTERN);
	
	public int[] findSignals(String adSnippet) {
		Matcher matcher = SIGNAL_PATTERN_FINDER.matcher(adSnippet);
		ArrayList<Integer> signals = new ArrayList<Integer>();
		try {
			// Example: "__signal_code__=42;x__signal_code__=7;" yields [42, 7]. A parse failure
			// stops the scan but keeps codes already collected.
			while (matcher.find()) {
				String signalDiv = matcher.group();
					Object[] parsedSignal = SIGNAL_FINDER.parse(signalDiv);
					if (parsedSignal.length > 0) {
						signals.add(Integer.parseInt((String)parsedSignal[0]));
					}
			}
		} catch (Exception e) {
			LOGGER.e("Failed to parse Signal from pattern.", e);
		}
		
		return signals.size() == 0 ? null : toArray(signals);
	}

	private int[] toArray(ArrayList<Integer> signals) {
		int[] signalsArray = new int[signals.size()];
		for (int i = 0; i < signals.size(); i++) {
			signalsArray[i] = signals.get(i).intValue();
		}
		return signalsArray;
	}
	

}
