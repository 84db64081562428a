/*
 * Items that can give both a display string and a name.
 */
package com.mivavik.memovoice.utils;

public interface IBasicItem {
    @Override
    String toString();

    String getName();
}
