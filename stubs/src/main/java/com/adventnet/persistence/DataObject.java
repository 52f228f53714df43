// Stand-in for the framework's persistence DataObject: a plain holder of rows.
package com.adventnet.persistence;

public interface DataObject {
}
