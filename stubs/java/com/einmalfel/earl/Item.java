// Stand-in for earl (com.einmalfel.earl), written from the project's call sites.
package com.einmalfel.earl;

public interface Item {
    String getTitle();
}
