package co.talravio.DataVaultPasswordManager;

import java.util.ArrayList;

//Класс для дерева
//Содержит либо категорию, либо запись
class TreeItem{
	
  Category category;
  Item item;
  ArrayList<TreeItem> children;
  boolean isHidden = false;
      
  /**
   * Shows the item when one is set, otherwise the category.
   */
  @Override
  public String toString(){
    if(item != null){
      return item.toString();}
    else{
      return category.toString();}}}
