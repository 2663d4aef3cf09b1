// Stand-in for earl (com.einmalfel.earl), written from the project's call sites.
package com.einmalfel.earl;

import java.util.List;

public interface Feed {
    List<? extends Item> getItems();
}
