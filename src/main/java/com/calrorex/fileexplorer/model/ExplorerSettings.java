/*
 * A single shared instance answers display questions; getDisplayOption is fixed at false, so
 * hidden files stay out wherever it decides.
 */
package com.calrorex.fileexplorer.model;

/**
 * How the file lists show files; hidden files are not shown.
 */
public class ExplorerSettings {
	private static final ExplorerSettings instance = new ExplorerSettings();

	public static ExplorerSettings getInstance() {
		return instance;
	}

	/** Whether hidden files are shown. */
	public boolean getDisplayOption() {
		return false;
	}
}
