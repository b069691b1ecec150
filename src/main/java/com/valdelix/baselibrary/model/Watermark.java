package com.valdelix.baselibrary.model;

/**
 * Text drawn into a corner of a photo.
 */
public class Watermark {
    public enum Direction {
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM
    }

    private final String text;
    private final int size;
    private final int color;
    private final int margin;
    private final Direction direction;

    /**
     * @param size   text size in dp
     * @param color  ARGB
     * @param margin distance from the corner in dp
     */
    public Watermark(String text, int size, int color, int margin, Direction direction) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.margin = margin;
        this.direction = direction;
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }

    public int getMargin() {
        return margin;
    }

    public Direction getDirection() {
        return direction;
    }
}
