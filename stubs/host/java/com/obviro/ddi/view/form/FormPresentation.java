// Stand-in for the host platform: a form with a title.
package com.obviro.ddi.view.form;

public class FormPresentation extends AbstractPresentation {
    private final String title;

    public FormPresentation(String title) {
        this.title = title;
    }
}
