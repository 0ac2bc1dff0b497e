package com.garvevo.mobilesdk.publisher.utils;

import java.util.ArrayList;

/**
 * Easily splits a long string into several substrings.
 * The original string will never get modified, so you can split your string
 * at several substring lengths.
 * 
 *
 */
public class LongString {
    /**
     * If you want to split your string into equal parts (except for the last one),
     * he minimum length of your pieces must be greater than 0.
     */
    public static final int MINIUM_VALID_PIECE_LENGTH = 1;
    
    /**
     * The original string given at construction time.
     */
    private final String originalString;

    /**
     * Creates a new LongString with the original string set.
     * 
     * @param originalString the string that will be used whenever splitting is applied.
     *      If null is passed, the String will be empty, not null. If you pass null,
     *      getOriginalString().length() will be 0.
     */
    public LongString(String originalString) {
        // Storing "" for null lets every method use the string without a null check.
        this.originalString = (originalString == null) ? "" : originalString;
    }

    /**
     * Best effort method for splitting an original into an arbitrary number of substrings.
     * You will get substrings of equal string length except for the last string that will be of
     * minimum required length (in fact, minLength = (stringLength % partsLength)).
     * If a piece length below {@link #MINIUM_VALID_PIECE_LENGTH} is requested, that minimum is used instead.
     * 
     * @param minPieceLength the string length for one piece. The last substring may be shorter.
     * @return an arrayList of Strings the original has been split into. The last String can have
     * a fewer character count than minPiecesLength.
     */
    public ArrayList<String> splitOriginalString(int minPieceLength) {

        // Values below 1, including negatives, are retried once with 1, so each character becomes
        // its own piece.
        if (minPieceLength < MINIUM_VALID_PIECE_LENGTH) {
            return splitOriginalString(MINIUM_VALID_PIECE_LENGTH);
        }

        ArrayList<String> piecesList = new ArrayList<String>();
        String copyOfOriginal = new String(originalString);

        // Work on a copy of the original String and remove pieces with
        // of partsLength until the copy is empty.
        while (copyOfOriginal.length() > minPieceLength) {
            // The loop test is strictly greater, so a remainder of exactly minPieceLength is left
            // for the final add. For "abcdefg" and 3 this gives "abc", "def", "g"; for "abcdef"
            // and 3, "abc", "def".
            piecesList.add(copyOfOriginal.substring(0, minPieceLength));

            // Remove the string part added to the piecesList
            copyOfOriginal = copyOfOriginal.substring(minPieceLength, copyOfOriginal.length());
        }

        // Skips the empty remainder, so an empty or null original yields an empty list.
        if (copyOfOriginal.length() > 0) {
            piecesList.add(copyOfOriginal);
        }

        return piecesList;
    }

    /**
     * @return the original String given at object construction time.
     */
    public String getOriginalString() {
        return originalString;
    }

}
