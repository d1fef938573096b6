// Stand-in for the MaterialScrollBar library (com.gardeza.materialscrollbar, not served by Maven
// Central): an adapter that names the section of an element by one character.
package com.gardeza.materialscrollbar;

public interface INameableAdapter {
    Character getCharacterForElement(int element);
}
