/*
 * Keeps an integer rate per frame key, updated from flat key/rate arrays; a key with no entry
 * reads as 0.
 */
package dev.exact.canvas;

import java.util.HashMap;

public final class FrameRates {
    private final HashMap<Integer, Integer> rates = new HashMap<>();
    
    public final int of(int frame) {
        Integer num = this.rates.get(frame);
        if (num != null) {
            return num.intValue();
        }
        return 0;
    }
    
    /**
     * Takes key/rate pairs; a rate of zero or less drops the key.
     */
    public final void told(int[] pairs) {
        pairs.getClass();
        // An odd last element has no rate and is ignored; [3, 30, 4, 0] sets key 3 to 30 and
        // removes key 4.
        int size = pairs.length / 2;
        for (int i = 0; i < size; i++) {
            int rateAt = (i * 2) + 1;
            if (pairs[rateAt] > 0) {
                this.rates.put(pairs[i * 2], pairs[rateAt]);
            } else {
                this.rates.remove(pairs[i * 2]);
            }
        }
    }
}
