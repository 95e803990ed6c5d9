package BelriVel;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tree node that can be located by path tokens with optional position selectors
 * such as [2] or [last()-1].
 */
public class PathNode extends TreeNodeBase  {
	/**
	 * Children form a doubly linked list from firstChild to lastChild, and childCount counts every
	 * child whatever its name.
	 */
	private PathNode parent;           //Parent of this node
	private PathNode previousSibling;  //Previous sibling of this node
	private PathNode nextSibling;      //Next sibling of this node
	private PathNode firstChild;

	private PathNode lastChild;
	StringBuffer text = new StringBuffer(); //text value of this node

	int startIndex, endIndex, index;

	private int childCount = 0;

	//name of this node
	private String name = "";

	public PathNode() {

	}

	/**
	 * Position given by the last position selector that selected this node.
	 */
	private int cursor = 0;

	/**
	 * The depth of this node in the tree.
	 */
	private int depth = 0;

	public PathNode(PathNode parent, int startIndex) {
		this(parent, "", startIndex);
	}

	public PathNode(PathNode parent, String name, int startIndex) {
		this.name = name;
		this.parent = parent;
		this.startIndex = startIndex;
		this.index = startIndex;
	}


	public void setDepth(int depth) { this.depth = depth; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public PathNode getParent() { return parent; }

	public int getChildCount() { return childCount; }

	/**
	 * Returns detached copies holding only name, text and startIndex, with no parent, children or
	 * cursor, so changes to the result never reach this tree.
	 */
	public Vector getChildren() {
		Vector newChildren = new Vector(childCount);
		PathNode kid = firstChild;
		while (kid != null) {
			PathNode node = new PathNode(null, kid.name, kid.startIndex);
			node.setText(kid.getText());
			newChildren.add(node);
			kid = kid.nextSibling;
		}
		return newChildren;
	}

	/**
	 * Resolves one token per call and recurses on the rest, always with currentNode false. With
	 * currentNode set, the first token is also matched against this node. With zeroBased, [0]
	 * selects what [1] selects otherwise. Any failing step returns null.
	 */
	public PathNode selectTokens(StringTokenizer tokens, boolean currentNode, boolean zeroBased) {
		PathNode selectedNode = null;
		String pathToken = tokens.nextToken();

		if (pathToken.equals(".")) {
			// "." specifies the current node
			selectedNode = this;
		} else if (pathToken.equals("..")) {
			// ".." specifies the parent node
			selectedNode = parent;
		} else {
			int open = 0;
			int close = 0;

			// Split off any position selectors
			String positionSelector = "";
			open = pathToken.indexOf('[');
			if (open > -1) {
				close = pathToken.indexOf(']', open);
				// An unclosed '[' fails the whole path.
				if (close < 0) return null;
				positionSelector  = pathToken.substring(open + 1, close).trim();
				pathToken = pathToken.substring(0,open).trim();
			}

			if (positionSelector.length() > 0) {
				// A selector is either numeric or last() with an optional offset
				if(firstChild != null)
				{
					if (isNumeric(positionSelector)) {
						int position = parseIndex(positionSelector);
						if (zeroBased) position++;

						// Positions are one-based
						if (position < 1 || position > childCount) return null;

						// Only children are eligible
						if (!currentNode) {
							// Locate the positioned child node
							selectedNode = firstChild;
							while (selectedNode != null) {
								// Only siblings with a matching name are counted, so item[2] skips
								// other names and stops on the second item.
								if (selectedNode.matchesName(pathToken)) position--;
								if (position == 0) break;
								selectedNode = selectedNode.nextSibling;
							}
							// cursor keeps the selector as written, before the zero-based shift.
							if (selectedNode != null) selectedNode.cursor = parseIndex(positionSelector);
							
						} else {
							// Only the first position can select the current node
							if (position != 1) return null;
						}
					} else if (positionSelector.startsWith("last()")){
						int offset = 0;
						int position;
						// Text after '-' is the offset: "last()-1" selects the second-to-last
						// matching child.
						int hyphen = positionSelector.indexOf('-');
						if (hyphen > - 1) {
							String offsetValue = positionSelector.substring(hyphen + 1).trim();
							if (!isNumeric(offsetValue)) return null;
							offset = parseIndex(offsetValue);
						}

						// Walk back from the last child
						selectedNode = lastChild;
						// position is taken against all children: with 5 children, last()-1 gives
						// cursor 4.
						position = selectedNode.parent.childCount - offset;
						
						while (selectedNode != null) {
							if (selectedNode.matchesName(pathToken)) {
								if (offset == 0) break;
								offset--;
							}
							selectedNode = selectedNode.previousSibling; 
						}
						
						if (selectedNode != null) selectedNode.cursor = position;
					} else {
						return null;
					}
				}
			} else if (!currentNode) {
				// Search for the first child qualified by the path
					selectedNode = firstChild;
					while (selectedNode != null  && !selectedNode.matchesName(pathToken)) {
						selectedNode = selectedNode.nextSibling;
					}
			}
		}
		// With currentNode set, a name match on this node replaces any child selected above.
		if(currentNode)
		{
			if(matchesName(pathToken))
				selectedNode = this;
		}
		if (tokens.hasMoreTokens() && selectedNode != null) {
			selectedNode = selectedNode.selectTokens(tokens, false, zeroBased);
		}
		return selectedNode;
	}

	/**
	 * Same as selectTokens, except numeric selectors are always zero-based, "@" and "$" stay on
	 * this node, and ".." fails.
	 */
	public PathNode select(PathTokenizer tokens)
	{
		PathNode selectedNode;
		String pathToken = tokens.nextToken();

		if (!pathToken.equals("@") && !pathToken.equals("$")) {
			// ".." is not supported here
			if (pathToken.equals("..")) return null;
			int open = 0;
			int close = 0;

			// Split off any position selectors
			String positionSelector = "";
			open = pathToken.indexOf("[");
			if (open > -1) {
				close = pathToken.indexOf("]", open);
				if (close < 0) return null;
				positionSelector = pathToken.substring(open + 1, close).trim();
				pathToken = pathToken.substring(0, open).trim();
			}

			if (positionSelector.length() > 0 && firstChild != null) {
				if (isNumeric(positionSelector)) {
					// Positions are zero-based here
					int position = parseIndex(positionSelector);
					if (position < 0 || position >= childCount) return null;

					selectedNode = firstChild;
					while (selectedNode != null) {
						if (selectedNode.matchesName(pathToken)) position--;
						// Stops once the count drops below zero, so [0] picks the first matching
						// child.
						if (position < 0) break;
						selectedNode = selectedNode.nextSibling;
					}
					if (selectedNode != null) selectedNode.cursor = parseIndex(positionSelector);
				} else {
					if (!positionSelector.startsWith("last()")) return null;
					int offset = 0;
					int hyphen = positionSelector.indexOf("-");
					if (hyphen > -1) {
						String offsetValue = positionSelector.substring(hyphen + 1).trim();
						if (!isNumeric(offsetValue)) return null;
						offset = parseIndex(offsetValue);
					}

					// Walk back from the last child
					selectedNode = lastChild;
					int position = selectedNode.parent.childCount - offset;

					while (selectedNode != null) {
						if (selectedNode.matchesName(pathToken)) {
							if (offset == 0) break;
							offset--;
						}
						selectedNode = selectedNode.previousSibling;
					}

					if (selectedNode != null) selectedNode.cursor = position;
				}
			} else {
				// Search for the first child qualified by the path
				selectedNode = firstChild;
				while (selectedNode != null && !selectedNode.matchesName(pathToken)) {
					selectedNode = selectedNode.nextSibling;
				}
			}
		} else {
			// "@" and "$" specify the current node
			selectedNode = this;
		}
		if (tokens.hasMoreTokens() && selectedNode != null) {
			return selectedNode.select(tokens);
		}
		return selectedNode;
	}

	// An empty name or "*" matches any node; otherwise names are compared ignoring case
	public boolean matchesName(String pathToken) {
		if (pathToken.length() != 0 && !pathToken.equals("*")) {
			return name.equalsIgnoreCase(pathToken);
		}
		return true;
	}

	/**
	 * An empty string counts as numeric, so "last()-" reads as offset 0.
	 */
	private static boolean isNumeric(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accumulates decimal digits, e.g. "12" gives 12; a very long digit string overflows int
	 * without an error.
	 */
	private static int parseIndex(String value) {
		int result = 0;
		for (int i = 0; i < value.length(); i++) {
			result = result * 10 + (value.charAt(i) - '0');
		}
		return result;
	}

	/**
	 * Sets the parent and links the node after the current last child, keeping insertion order.
	 */
	public void addChild(PathNode newNode) {
		newNode.parent = this;
		insertAfter(lastChild, newNode);
	}

	private void insertAfter(PathNode refNode, PathNode newNode) {
		childCount++;
		// Only the first child goes through appendChild; later ones are linked after refNode.
		if (firstChild == null || lastChild == null || refNode == null) {
			appendChild(newNode);
		} else {
			PathNode origNext = refNode.nextSibling;
			refNode.nextSibling = newNode;
			newNode.previousSibling = refNode;
			newNode.nextSibling = origNext;
			if (origNext == null) {
				lastChild = newNode;
			}
		}
	}

	private void appendChild(PathNode newNode) {
		if (firstChild == null) {
			lastChild = newNode;
			firstChild = newNode;
			newNode.nextSibling = null;
			newNode.previousSibling = null;
		} else {
			newNode.nextSibling = firstChild;
			firstChild.previousSibling = newNode;
			firstChild = newNode;
		}
	}

	public  String getText() {
		return text.toString();
	}

	public void setText(String text)
	{
		// Reuses the existing buffer rather than replacing it.
		this.text.setLength(0);
		this.text.append(text);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
