// Stand-in for the host platform: a form the host shows.
package com.obviro.ddi.view.form;

public abstract class AbstractPresentation {
}
