/*
 * Node of an id tree whose children list holds TreeNode objects. findById walks it depth first,
 * checking each child before descending into it, and returns the first match or null; the node it
 * is called on is never itself matched.
 */
package app.tracker;

import java.util.ArrayList;

public class TreeNode
{
 public long id = -1;
 public long parentId = -1;
 public String title = "";
 public int groupType = -1;
 public int groupLevel = -1;
 public int objectCount = 0;
 /**
  * children is a raw ArrayList, so findById casts each element to TreeNode and any other element
  * type throws ClassCastException.
  */
 public ArrayList children = null;
 public int pos = -1;

 // depth-first search through the children for the node with the given id
 public TreeNode findById(long id)
 {
  TreeNode node = new TreeNode();
  if(this.children != null)
  {
   for(int i=0; i<this.children.size(); i++)
   {
    if(((TreeNode)this.children.get(i)).id == id) return (TreeNode)this.children.get(i);
    node = ((TreeNode)this.children.get(i)).findById(id);
    // A null from a subtree means no match there, so the loop goes on to the next sibling.
    if(node != null) return node;
   }
  }
  return null;
 }

}
