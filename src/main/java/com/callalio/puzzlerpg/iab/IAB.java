/*
 * Defines the fixed catalog of purchasable packs and a lookup from store SKU to pack. PACKS is the
 * single source, and the static block copies each entry into PACKS_BY_SKU when the class loads, so
 * both hold the same Pack objects. GPlayIABHelper.verifyPurchase looks up each purchased SKU in
 * PACKS_BY_SKU. It uses the pack's available flag to choose local or server verification, and uses
 * its flooz amount in the reply it builds locally.
 */
package com.callalio.puzzlerpg.iab;

import java.util.HashMap;
import java.util.Map;

public class IAB {
    /**
     * Every entry here uses the four-argument constructor, so every pack has available set to true
     * and is verified through the game server. The last argument is the flooz amount. For example,
     * the packflooz3 entry carries 2500, which the local path would report as floozBought.
     */
    public static final Pack PACKS[] = {
            new Pack(1, "com.callalio.puzzlerpg.packflooz1", "PackFlooz1", 500),
            new Pack(1, "com.callalio.puzzlerpg.packflooz2", "PackFlooz2", 1200),
            new Pack(1, "com.callalio.puzzlerpg.packflooz3", "PackFlooz3", 2500),
            new Pack(1, "com.callalio.puzzlerpg.packflooz4", "PackFlooz4", 6500),
            new Pack(1, "com.callalio.puzzlerpg.packflooz5", "PackFlooz5", 14000),

            new Pack(1, "com.callalio.puzzlerpg.starterpack1", "StarterPack1", 500),
            new Pack(1, "com.callalio.puzzlerpg.starterpack2", "StarterPack2", 1000),
            new Pack(1, "com.callalio.puzzlerpg.starterpack3", "StarterPack3", 500),
            new Pack(1, "com.callalio.puzzlerpg.starterpack4", "StarterPack4", 500),
            new Pack(1, "com.callalio.puzzlerpg.starterpack5", "StarterPack5", 500),

            new Pack(1, "com.callalio.puzzlerpg.dailypack1", "DailyPack1", 450),
            new Pack(1, "com.callalio.puzzlerpg.dailypack2", "DailyPack2", 1800),
            new Pack(1, "com.callalio.puzzlerpg.packa0", "PackA0", 100),
            new Pack(1, "com.callalio.puzzlerpg.packa1", "PackA1", 500),
            new Pack(1, "com.callalio.puzzlerpg.packa2", "PackA2", 1200),
            new Pack(1, "com.callalio.puzzlerpg.packa3", "PackA3", 2500),
            new Pack(1, "com.callalio.puzzlerpg.packa4", "PackA4", 6500),
            new Pack(1, "com.callalio.puzzlerpg.packb1", "PackB1", 500),
            new Pack(1, "com.callalio.puzzlerpg.packb2", "PackB2", 1200),
            new Pack(1, "com.callalio.puzzlerpg.packb3", "PackB3", 2500),
            new Pack(1, "com.callalio.puzzlerpg.packb4", "PackB4", 6500),
            new Pack(1, "com.callalio.puzzlerpg.packc0", "PackC0", 60),
            new Pack(1, "com.callalio.puzzlerpg.packc1", "PackC1", 100),
            new Pack(1, "com.callalio.puzzlerpg.packc2", "PackC2", 500),
            new Pack(1, "com.callalio.puzzlerpg.packc3", "PackC3", 1300),
            new Pack(1, "com.callalio.puzzlerpg.packc4", "PackC4", 2800),
            new Pack(1, "com.callalio.puzzlerpg.packd0", "PackD0", 20),
            new Pack(1, "com.callalio.puzzlerpg.packd1", "PackD1", 60),
            new Pack(1, "com.callalio.puzzlerpg.packd2", "PackD2", 100),
            new Pack(1, "com.callalio.puzzlerpg.packd3", "PackD3", 500),
            new Pack(1, "com.callalio.puzzlerpg.packd4", "PackD4", 1300),
            new Pack(1, "com.callalio.puzzlerpg.packe1", "PackE1", 100),
            new Pack(1, "com.callalio.puzzlerpg.packe2", "PackE2", 500),
            new Pack(1, "com.callalio.puzzlerpg.packe3", "PackE3", 1200),
            new Pack(1, "com.callalio.puzzlerpg.packe4", "PackE4", 2500),
            new Pack(1, "com.callalio.puzzlerpg.p01", "PackP01", 100),
            new Pack(1, "com.callalio.puzzlerpg.p03", "PackP03", 100),
            new Pack(1, "com.callalio.puzzlerpg.p05", "PackP05", 100),
            new Pack(1, "com.callalio.puzzlerpg.p10", "PackP10", 100),
            new Pack(1, "com.callalio.puzzlerpg.p15", "PackP15", 100),
            new Pack(1, "com.callalio.puzzlerpg.p20", "PackP20", 100),
            new Pack(1, "com.callalio.puzzlerpg.p30", "PackP30", 100),
            new Pack(1, "com.callalio.puzzlerpg.p50", "PackP50", 100),
            new Pack(1, "com.callalio.puzzlerpg.p70", "PackP70", 100),
            new Pack(1, "com.callalio.puzzlerpg.p100", "PackP100", 2500),
    };

    /**
     * Keyed by the full store SKU string. Callers should look up only SKUs listed in PACKS,
     * because get returns null for any other key and verifyPurchase reads fields of the result
     * directly.
     */
    public static final Map<String, Pack> PACKS_BY_SKU;

    static {
        PACKS_BY_SKU = new HashMap<>();

        // The map is filled in array order, so if two entries ever shared a SKU, put would keep
        // the later one.
        for (Pack p : PACKS) {
            PACKS_BY_SKU.put(p.sku, p);
        }
    }

    public static class Pack {
        public int version;

        public String sku;
        public String title;
        /**
         * Amount granted by the pack, copied into the floozBought field of the reply that
         * verifyPurchase builds for packs verified locally.
         */
        public int flooz;
        // Packs with available set to false are verified locally instead of through the game server.
        public boolean available;

        /**
         * Same as the five-argument form with available set to true, which is the server-verified
         * case.
         */
        public Pack(int version, String sku, String title, int flooz) {
            this.version = version;
            this.sku = sku;
            this.title = title;
            this.flooz = flooz;
            this.available = true;
        }

        public Pack(int version, String sku, String title, int flooz, boolean available) {
            this.version = version;
            this.sku = sku;
            this.title = title;
            this.flooz = flooz;
            this.available = available;
        }
    }

}
