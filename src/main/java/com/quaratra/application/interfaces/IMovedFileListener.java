/*
 * Callback that receives the chosen destination as a list of NavDropDownItem entries.
 */
package com.quaratra.application.interfaces;

import com.quaratra.application.model.NavDropDownItem;

import java.util.ArrayList;

/**
 *  Интерфейс для события перемещения файла.
 */
public interface IMovedFileListener {
    public void moveFileTo(ArrayList<NavDropDownItem> chosenPlace);
}
