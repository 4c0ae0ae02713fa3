/*
 * Sorts strings descending, so "a.b" comes before its prefix "a".
 */
package org.pelmeren.streamedlogger;

import java.util.Comparator;

class ReverseStringOrder implements Comparator<String>
{

    @Override
    public int compare(String o1,String o2) {
        return o2.compareTo(o1);
    }

}
