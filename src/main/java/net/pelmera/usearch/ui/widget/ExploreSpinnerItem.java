/*
 * Holds the package-visible fields describing one spinner row, header or entry, with its name,
 * title, indentation and colour.
 */
package net.pelmera.usearch.ui.widget;

public class ExploreSpinnerItem {

    boolean isHeader;
    String name;
    String title;
    boolean indented;
    int color;

    public ExploreSpinnerItem(boolean isHeader, String name, String title, boolean indented, int color) {
        this.isHeader = isHeader;
        this.name=name;
        this.title = title;
        this.indented=indented;
        this.color = color;
    }
}
