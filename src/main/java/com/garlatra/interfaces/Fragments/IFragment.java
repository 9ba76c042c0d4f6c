package com.garlatra.interfaces.Fragments;

/**
 * Fragments shown on the main screen reload their content through refresh().
 */
public interface IFragment {
	boolean refresh();
}
