/*
 * Plain stand-in for a Yandex MapKit internal (a renderer, served by no registry, not rebuilt): the receiver of
 * XmlParser's events. Written for this app from its call sites.
 */
package ru.yandex;

/**
 * Gets the events of XmlParser.parse. By default an element start goes to onElementStart, then to
 * onElementAttributes, and text goes to onText; subclasses override either the events or these hooks.
 */
public class XmlHandler {
    public XmlHandler() {
    }

    public void startElement(String tag, AttributeMap attributes) {
        onElementStart(tag);
        onElementAttributes(tag, attributes);
    }

    public void endElement(String tag) {
    }

    /**
     * Text of an element: the first length chars of chars.
     */
    public void characters(char[] chars, int length) {
        onText(chars, length);
    }

    public void onElementStart(String tag) {
    }

    public void onElementAttributes(String tag, AttributeMap attributes) {
    }

    public void onText(char[] chars, int length) {
    }
}
