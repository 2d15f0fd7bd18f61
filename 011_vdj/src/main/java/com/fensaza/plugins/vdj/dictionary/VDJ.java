package com.fensaza.plugins.vdj.dictionary;

/**
 * Names shared by the VDJ model, the parsers and the panels. The constant names are shown as they
 * are in tables, combo boxes and chart categories.
 */
public class VDJ {

    /**
     * Maker of the instrument or pipeline that wrote the VDJ metadata.
     */
    public enum Manufacturer {
        /**
         * Renaming a constant changes the text users see in tables, combo boxes and chart
         * categories.
         */
        BD, TENX, IGMT
    }

    /**
     * Receptor type of a cell or clonotype.
     */
    public enum Type {
        ALPHA_BETA, GAMMA_DELTA, BCR
    }

    /**
     * Receptor chain of a cell entry.
     */
    public enum ChainType {
        TCR_ALPHA, TCR_BETA, TCR_GAMMA, TCR_DELTA, BCR_HEAVY, BCR_KAPPA, BCR_LAMBDA, MULTI, NONE
    }

    /**
     * Cell type called by the vendor pipeline.
     */
    public enum CellType {
        /**
         * Declaration order is the order of values(), and so of any list built from it.
         */
        B, DENDRITIC, MONOCYTE_CLASSICAL, MONOCYTE_NONCLASSICAL, NATURAL_KILLER, T_CD4_MEMORY, T_CD4_NAIVE,
        T_CD8_MEMORY, T_CD8_NAIVE, T_GAMMA_DELTA
    }
}
