// Stand-in for UtilsJ's FilterableArrayList: an ArrayList that IterativeCallback walks under the list's lock.
package com.workplacesystems.utilsj.collections;

import java.util.ArrayList;

public class FilterableArrayList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;
}
