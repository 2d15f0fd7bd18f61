/*
 * Mutable holder for one check-box tree entry: its label, its selection state, an index into a
 * population list, its depth in the tree and whether a check box is drawn at all. Nothing here
 * validates the values, and toString shows the class name, label and selection.
 */
package com.fensaza.plugins.hyperfinder.gui;

/**
 * Tree node data backing a check box.
 */
class CheckBoxNode {
    private String text;
    private Integer popListIdx;
    private boolean selected;
    /**
     * Starts true and is the only field the constructor does not set, so nodes without a box must
     * be changed afterwards.
     */
    boolean hasCheckBox = true;
    private Integer treeLevel;


    public Integer getPopListIdx() {
        return popListIdx;
    }

    public void setPopListIdx(Integer popListIdx) {
        this.popListIdx = popListIdx;
    }

    public boolean isHasCheckBox() {
        return hasCheckBox;
    }

    public void setHasCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }

    public Integer getTreeLevel() {
        return treeLevel;
    }

    public void setTreeLevel(Integer treeLevel) {
        this.treeLevel = treeLevel;
    }

    CheckBoxNode(String text, boolean selected, int aPopListIdx, int aTreeLevel) {
        this.text = text;
        popListIdx = aPopListIdx;
        this.selected = selected;
        this.treeLevel = aTreeLevel;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean newValue) {
        selected = newValue;
    }

    String getText() {
        return text;
    }

    void setText(String newValue) {
        text = newValue;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + text + "/" + selected + "]";
    }
}
