/*
 * Stand-in for the Radaee SDK's view page: the page the viewer shows, a type that the listeners
 * are handed.
 */
package com.radaee.view;

public class PDFVPage {
}
