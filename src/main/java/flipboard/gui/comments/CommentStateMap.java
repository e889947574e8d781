/*
 * Builds a lookup table that turns each CommentViewType constant into a switch case number from 1
 * to 9.
 */
package flipboard.gui.comments;

/**
 * Maps each {@link CommentViewType} constant to the case index used when switching over it.
 */
public final class CommentStateMap {
    /**
     * Indexed by constant minus one and sized by the number of view types; any slot not set below
     * stays 0.
     */
    public static final int[] stateOrdinals = new int[CommentViewType.getViewTypes().length];

    static {
        stateOrdinals[CommentViewType.VIEW_TYPE_1 - 1] = 1;
        stateOrdinals[CommentViewType.VIEW_TYPE_2 - 1] = 2;
        stateOrdinals[CommentViewType.VIEW_TYPE_6 - 1] = 3;
        stateOrdinals[CommentViewType.VIEW_TYPE_3 - 1] = 4;
        stateOrdinals[CommentViewType.VIEW_TYPE_7 - 1] = 5;
        stateOrdinals[CommentViewType.VIEW_TYPE_5 - 1] = 6;
        stateOrdinals[CommentViewType.VIEW_TYPE_4 - 1] = 7;
        stateOrdinals[CommentViewType.VIEW_TYPE_8 - 1] = 8;
        stateOrdinals[CommentViewType.VIEW_TYPE_9 - 1] = 9;
    }
}
