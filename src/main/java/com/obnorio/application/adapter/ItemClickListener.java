package com.obnorio.application.adapter;

import com.activeandroid.Model;

/**
 * An implementation of this interface is used
 * to handle clicks on an item in a list
 */
public interface ItemClickListener {

    /**
     * This method is called when user clicks on an item of the list it is registered to
     *
     * @param position Position of the clicked item in the list
     * @param model    The model linked to the clicked item
     */
    public void onItemClick(int position, Model model);

}
