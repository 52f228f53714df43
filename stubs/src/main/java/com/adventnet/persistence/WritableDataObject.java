// Stand-in for the framework's writable DataObject.
package com.adventnet.persistence;

public class WritableDataObject implements DataObject {
}
