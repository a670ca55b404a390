/*
 * Keeps one line of correlation for a well and interpretation: an ordered list of LOCNode
 * depth/age points plus colour, line width, comments, a preferred standard id and an Audit record,
 * mirrored in the LOC and LOCNODE tables keyed by well_id and interp_id. Simple setters write an
 * SQL UPDATE first, then change the field, then refresh the audit through updateAudit. Node edits
 * are built as LOCNodeEdit undoable edits, which change and commit the database before touching
 * the in-memory list and notifying observers. The query methods read the list from first
 * (shallowest) to last, interpolate linearly between neighbouring nodes, and treat two nodes at
 * nearly the same depth as a disconformity. The status and conflictReason fields are set by the
 * constructors, store, delete, updateStatus and checkDepthBracketing.
 */
package model2_1;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.undo.UndoableEdit;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

import util.AgeFormat;
import util.DepthUnits;
import util.DepthUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBObservable;
import util.SbugsCompoundEdit;
import util.SbugsEdit;
import util.status.SbugsStatus;

/**
 * Observers hear of changes through SBObservable; addNode(depth,age,bnd,sort) and setPrefStd call
 * setChanged without notifyObservers, so the caller must notify.
 */
public class LOC extends SBObservable implements SbugsStatus {
	/**
	 * Holds UNKNOWN until a constructor, store, delete, updateStatus or checkDepthBracketing sets
	 * it; the XML and database-row constructors leave it at UNKNOWN.
	 */
	Color status=UNKNOWN;
	/**
	 * Written together with CONFLICT by updateStatus and checkDepthBracketing; updateStatus sets
	 * it to an empty string for NOTSTORED.
	 */
	String conflictReason;
	private Color colour=Color.BLACK;
	private float lineWidth=0.5f;
	private String comments;
	private Audit audit=new Audit();
	/**
	 * Kept ordered by Collections.sort whenever a node is added with sorting; getMinDepth,
	 * getMaxDepth and the bracket searches take the first element as the shallowest.
	 */
	private LinkedList<LOCNode> nodes=new LinkedList<LOCNode>();
	final private SBdb sbdb;
	/**
	 * Null means no preferred standard: store then writes SQL NULL and getStdIDPref returns 0.
	 */
	private Integer prefStdID=null;
	/**
	 * Copies a LOC held by another database: the audit is translated between the two databases,
	 * the nodes are deep-copied and prefStdID stays null. Nothing is written, so the copy is
	 * marked NOTSTORED.
	 */
	LOC(LOC loc,SBdb db) throws SQLException,SBException {
		super();
		sbdb=db;
		copyPrimitives(loc);
		audit=new Audit(sbdb,loc.sbdb,loc.audit);
		for (LOCNode node:loc.nodes) nodes.add(new LOCNode(node));
		status=NOTSTORED;
	}
	/**
	 * Clone within the same database; the Color object is shared rather than rebuilt, and
	 * prefStdID is not copied.
	 */
	LOC(LOC loc) {//clone
		super();
		this.colour=loc.colour;
		this.lineWidth=loc.lineWidth;
		this.comments=loc.comments;
		this.sbdb=loc.sbdb;
		audit=new Audit(loc.audit);
		for (LOCNode node:loc.nodes) nodes.add(new LOCNode(node));
		status=NOTSTORED;
	}
	public LOCNode getNode(int index) {
		if (nodes==null) return null;
		return nodes.get(index);
	}
	public int getSize() {
		if (nodes==null) return 0;
		return nodes.size();
	}
	public SBdb getDatabase() {
		return(sbdb);
	}
	/**
	 * Builds the workspace copy of rhs. fillWorkspace maps the audit from rhs's database to ws.
	 * The copy is marked STORED although this constructor writes nothing itself.
	 */
	LOC(SBdb ws,LOC rhs) throws SQLException,SBException {
		super();
		this.sbdb=ws;
		copyPrimitives(rhs);
		for (LOCNode node:rhs.nodes) nodes.add(new LOCNode(node));
		audit=new Audit(rhs.audit);
		audit.fillWorkspace(rhs.sbdb,ws);
		status=STORED;
	}
	private void copyPrimitives(LOC rhs) {
		// Rebuilds the colour from its RGB parts only, so any alpha in the source colour becomes
		// opaque.
		colour=new Color(rhs.getColour().getRed(),rhs.getColour().getGreen(),rhs.getColour().getBlue());
		lineWidth=rhs.lineWidth;
		comments=rhs.comments;
	}
	/**
	 * The database row is updated before the field and the audit; if executeUpdate throws, both
	 * stay unchanged.
	 */
	public void setColour(Color locColour,int wellID,int interpID) throws SQLException {//update colour of LOC
		String sql="UPDATE "+sbdb.DBTableName("LOC")+" SET red="+locColour.getRed()+",green="+locColour.getGreen()+","+
		"blue="+locColour.getBlue()+" WHERE well_id="+wellID+" AND interp_id="+interpID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		this.colour=locColour;
		updateAudit(wellID,interpID);
	}
	public void setWeight(float weight,int wellID,int interpID) throws SQLException {//update line width of LOC
		// A change smaller than 0.1 is ignored. For example, with lineWidth 0.5 a weight of 0.55
		// returns without writing anything.
		if (Math.abs(lineWidth-weight)<0.1) return;
		String sql="UPDATE "+sbdb.DBTableName("LOC")+" SET linewidth="+weight+" WHERE well_id="+wellID+" AND interp_id="+interpID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		this.lineWidth=weight;
		updateAudit(wellID,interpID);
	}
	double getTopDepth() {
		// For an empty list the sentinel 99999 is returned. All nodes are scanned, so the result
		// does not depend on the list order.
		double topDepth=99999;
		for (LOCNode node:nodes) {
			if (node.depth<topDepth) topDepth=node.depth;
		}
		return(topDepth);
	}
	double getBaseDepth() {
		// For an empty list the sentinel -99999 is returned.
		double baseDepth=-99999;
		for (LOCNode node:nodes) {
			if (node.depth>baseDepth) baseDepth=node.depth;
		}
		return(baseDepth);
	}
	public Audit getAudit() {//clone
		// Returns a copy, so a caller's changes never reach this LOC's audit.
		return(new Audit(audit));
	}
	/**
	 * Reads the element layout that writeXML produces. Nodes are appended in document order
	 * without sorting, and status stays UNKNOWN.
	 */
	LOC(SBdb ws,Element xml) throws ParseException,SQLException,SBException {
		super();
		String strg;
		sbdb=ws;
		if ((strg=xml.getChildTextNormalize("LineWidth"))!=null) lineWidth=Float.parseFloat(strg);
		Element elc=xml.getChild("Colour");
		if (elc!=null) colour=SB.parseColour(elc);
		// A Comment element wins over Comments, while writeXML always emits Comments.
		if ((strg=xml.getChildTextNormalize("Comment"))!=null||(strg=xml.getChildTextNormalize("Comments"))!=null) comments=strg;
		Iterator it=xml.getChildren("Node").iterator();
		while (it.hasNext()) {
			Element xmlNode=(Element)it.next();
			// A Node with no Depth or no CSU is skipped silently. A missing Boundary defaults to
			// 3.
			if ((strg=xmlNode.getChildTextNormalize("Depth"))==null) continue;
			double depth=Double.parseDouble(strg);
			if ((strg=xmlNode.getChildTextNormalize("CSU"))==null) continue;
			double csu=Double.parseDouble(strg);
			int bnd=3;
			if ((strg=xmlNode.getChildTextNormalize("Boundary"))!=null) {
				bnd=IGDIntervalZone.getBoundaryTypeFromString(strg);//does verification
			}
			nodes.add(new LOCNode(depth,csu,bnd));//add new LOCNode
		}
		
		Element el=xml.getChild("Audit");
		if (el!=null) { 
			audit=new Audit(ws,el);
		} else {
			// Without an Audit element, the default Audit from the field initialiser is kept.
			System.out.println("Warning: no audit info for LOC: "+this);
		}
	}
	/**
	 * Writes LineWidth, Colour, Comments (only when non-empty and entity-escaped), one Node per
	 * list entry with the age under the CSU tag, then the audit. Each level is nested at indent+3.
	 * The units argument is not used.
	 */
	void writeXML(BufferedWriter out,int indent,char units) throws IOException,SQLException {
		String ind1=SB.getXMLIndent(indent);
		out.write(ind1+"<LOC>\n");
		String ind2=SB.getXMLIndent(indent+3);
		out.write(ind2+"<LineWidth>"+lineWidth+"</LineWidth>\n");
		SB.writeXMLColour(colour,out,ind2);
		if (comments!=null&&!comments.isEmpty()) out.write(ind2+"<Comments>"+new XMLOutputter().escapeElementEntities(comments)+"</Comments>\n");
		String ind3=SB.getXMLIndent(indent+3+3);
		for (LOCNode node:nodes) {
			out.write(ind2+"<Node>\n");
			out.write(ind3+"<Depth>"+node.depth+"</Depth>\n");
			out.write(ind3+"<CSU>"+node.getAge()+"</CSU>\n");
			out.write(ind3+"<Boundary>"+node.getBoundaryType()+"</Boundary>\n");
			out.write(ind2+"</Node>\n");
		}
		audit.writeXML(out,indent+3);
		out.write(ind1+"</LOC>\n");
	}
	/**
	 * Returns the bnd of a node within 0.01 of depth, otherwise the bnd of the nearest shallower
	 * node once a deeper node is found. Example with nodes at 10 (bnd 3), 20 (bnd 4) and 30: depth
	 * 15 gives 3. Depth 5 has no shallower node and gives -1. Depth 35 never meets a deeper node
	 * and also gives -1.
	 */
	public int getBoundary(double depth) {//return boundary type of location depth
		if (nodes==null||nodes.size()==0) return(-1);
		LOCNode node1=null,node2=null;
		for (LOCNode node:nodes) {
			if (Math.abs(depth-node.depth)<0.01d) return node.bnd;//depth matches node depth
			if (node.depth<depth) node1=node;//find bracket
			if (node.depth>depth) {//unconformity logic
				if (node1!=null) return node1.bnd;
				else break;
			}
		}
		return(-1);//no match
	}
	/**
	 * Compares neighbours in list order. When two adjacent nodes are less than 0.0029 apart, the
	 * first of the pair gets bnd 4 in LOCNODE and in memory, and the second is left as it is.
	 */
	void setUncf(int wellID,int interpID) throws SQLException {//check for duplicate nodes and update their boundary types
		LOCNode node,next;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			for (int i=0;i<(nodes.size()-1);i++) {
				node=nodes.get(i);
				next=nodes.get(i+1);
				if (Math.abs(next.depth-node.depth)<0.002899999963119626) {
					int bnd=4;
					String sql="UPDATE "+sbdb.DBTableName("LOCNODE")+" SET bnd="+bnd+" WHERE well_id="+wellID+" AND interp_id="+interpID+" AND node_key='"+node.getKey()+"'";
					stmt.executeUpdate(sbdb.modQuery(sql));
					node.bnd=bnd;
				}
			}
		}
	}
	/**
	 * Seeds the LOC with two bnd 3 nodes and inserts it at once through store. The audit is the
	 * default one from the field initialiser.
	 */
	LOC(SBdb sbdb,CompositeStandard std,int wellID,int interpID,double depth1,double depth2,double csu1,double csu2) throws SQLException {
		super();
		this.sbdb=sbdb;
		addNode(depth1,csu1,3,true);
		addNode(depth2,csu2,3,true);
		if (std!=null) prefStdID=std.getStdID();
		store(wellID,interpID);
	}
	/**
	 * Builds the display attributes only. An stdID of 0 or less leaves prefStdID null. The wellID
	 * and interpID arguments are not used.
	 */
	public LOC(SBdb db,int stdID,int interpID,int wellID,Color colour,float lineWidth) {//loads without nodes
		super();
		sbdb=db;
		this.colour=colour;
		this.lineWidth=lineWidth;
		if (stdID>0) this.prefStdID=stdID;
		status=NOTSTORED;
	}
	/**
	 * Unlike the constructor above, stdID is kept even when it is 0; the nodes come from
	 * loadNodes.
	 */
	LOC(SBdb db,int stdID,int interpID,int wellID,Color colour,float lineWidth,String comment,Audit audit) throws SBException,SQLException {
		super();
		sbdb=db;
		this.colour=colour;
		this.lineWidth=lineWidth;
		this.audit=audit;
		comments=comment;
		loadNodes(wellID,interpID);
		this.prefStdID=stdID;
		status=STORED;
	}
	/**
	 * If no LOC row matches, every field keeps its default and status stays UNKNOWN. A NULL std_id
	 * is read by getInt as 0, so prefStdID becomes 0, not null.
	 */
	LOC(SBdb sbdb,int wellID,int interpID) throws SQLException {//constructor for DB
		super();
		this.sbdb=sbdb;
		String sql="SELECT std_id,red,green,blue,linewidth,comments,"+Audit.sqlFieldString()+" FROM "+sbdb.DBTableName("LOC")+" "+
		"WHERE interp_id="+interpID+" AND well_id="+wellID;
		Statement stmt;
		try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				prefStdID=rs.getInt("std_id");
				int r=rs.getInt("red");
				int g=rs.getInt("green");
				int b=rs.getInt("blue");
				colour=new Color(r,g,b);
				lineWidth=rs.getFloat("linewidth");
				comments=rs.getString("comments");
				audit=new Audit(rs);
				this.loadNodes(wellID,interpID);
			}
		}
	}
	/**
	 * A null standard maps to id 0, which is written as SQL NULL. The row is rewritten only when
	 * the id differs from the current one; afterwards prefStdID holds 0, not null.
	 */
	public void setPrefStd(CompositeStandard std,int wellID,int interpID) throws SQLException {
		if (wellID<1||interpID<0) throw new IllegalArgumentException("Illegal arguments to LOC.setCompositeStandard: "+"wellID is "+wellID+", interpID is "+interpID);
		int id=(std!=null)?std.getStdID():0;
		if (prefStdID==null||id!=prefStdID) {

			Statement stmt;
			try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
				String sql="UPDATE "+sbdb.DBTableName("LOC")+" SET std_id="+((id==0)?"NULL":id)+" "+"WHERE well_id="+wellID+" AND interp_id="+interpID;
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
			setChanged();
			prefStdID=id;
		}
	}
	/**
	 * Each row goes through addNode with sorting, so a row whose depth/age key is already in the
	 * list is skipped and gets no database key.
	 */
	private void loadNodes(int wellID,int interpID) throws SQLException {//loads from DB
		if (wellID<1||interpID<0) throw new IllegalArgumentException("Illegal arguments to method: "+"wellID is "+wellID+", interpID is "+interpID);
		String sql="SELECT depth,age,bnd,node_key FROM "+sbdb.DBTableName("LOCNODE")+" "+"WHERE interp_id="+interpID+" AND well_id="+wellID;
		Statement stmt;
		try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				double depth=rs.getDouble("depth");
				double age=rs.getDouble("age");
				int bnd=rs.getInt("bnd");
				LOCNode node=addNode(depth,age,bnd,true);
				if (node!=null) node.setDatabaseKey(rs.getString("node_key"));
			}
		}
		
	}
	public final void addNode(double depth,double age,int bnd,int wellID,int interpID,boolean sort) throws SQLException {//adds a node to both the
		//linked list nodes and updates the database. Calls addNode(depth,age,bnd,sort)
		LOCNode node=addNode(depth,age,bnd,sort);
		if (node==null) return;//node may be null if a duplicate 
		try {
			node.store(sbdb,wellID,interpID);
		} catch (SQLException e) {
			nodes.remove(node);
			throw e;
		}
		updateAudit(wellID,interpID);
	}
	/**
	 * Duplicates are detected by comparing the LOCNode.getNodeKey(depth,age) key. With sort false
	 * the node stays at the end of the list until something sorts it.
	 */
	public final LOCNode addNode(double depth,double age,int bnd,boolean sort) {//returns null if the node already exists
		for (LOCNode node:nodes) if (node.getKey().equals(LOCNode.getNodeKey(depth,age))) return null;
		LOCNode node=new LOCNode(depth,age,bnd);
		nodes.add(node);
		if (sort) Collections.sort(nodes);//sort nodes
		setChanged();
		return(node);
	}
	/**
	 * Rejects a duplicate key with an exception instead of returning null. The insert runs through
	 * a LOCNodeEdit, which writes, commits and sorts, and the edit is returned for undo.
	 */
	LOCNodeEdit addNode(int bnd,double depth,double age,int wellID,int interpID) throws InvalidFieldException,SQLException {
		for (LOCNode node:nodes) if (node.getKey().equals(LOCNode.getNodeKey(depth,age))) throw new InvalidFieldException("This node already exists");
		LOCNode node=new LOCNode(depth,age,bnd);
		LOCNodeEdit edit=new LOCNodeEdit(wellID,interpID,null,node);
		edit.doEdit();
		return edit;
	}
	SbugsCompoundEdit deleteNode(int wellID,int interpID,LOCNode node) 
					throws SQLException,InvalidFieldException,SBException {
		// A node is matched by identity via contains; a node not in the list gives null and no
		// edit.
		if (!nodes.contains(node)) return(null);
		SbugsCompoundEdit cEdit=new SbugsCompoundEdit("delete node");
		cEdit.addEdit(new LOCNodeEdit(wellID,interpID,node,null));
		//Find previous and next node
		LOCNode prevNode=null,nextNode=null;
		// Walks the list by identity to find the nodes just before and just after the one being
		// deleted.
		Iterator<LOCNode> it=getNodeIterator();
		while (it.hasNext()) {
			LOCNode n=it.next();
			if (n!=node) {
				prevNode=n;
			} else {
				if (it.hasNext()) nextNode=it.next();
				break;
			}
		}
		// If the previous node is disconformable and the deleted node was last or had a deeper
		// successor, the previous node is reset to bnd 3. For example, with prev at 20 (bnd 4),
		// node at 20 and next at 30, deleting the node leaves prev at 20 without a partner, so it
		// is reset. If next were also at 20, prev would be kept.
		if (prevNode!=null) if (IGDIntervalZone.isDisconformableBnd(prevNode.getBnd())) {//remove unconformable node
			if ((nextNode==null)||(nextNode.getDepth()>node.getDepth())) {
				cEdit.addEdit(new LOCNodeEdit(wellID,interpID,prevNode,new LOCNode(prevNode.getDepth(),prevNode.getAge(),3)));
			}
		}
		cEdit.doEdits();
		updateAudit(wellID,interpID);
		setChanged();
		notifyObservers();
		return(cEdit);
	}
	public String statusString() {
		return(this.toString());
	}
	@Override
	public String toString() {
		return("Line of Correlation");
	}
	public Color getStatus() {
		return(status);
	}
	/**
	 * The audit copy is the one passed to sqlUpdate, with false so that modTimestamp is not
	 * forced. It replaces audit only after the UPDATE succeeds, so a failed UPDATE leaves the
	 * in-memory audit untouched.
	 */
	private void updateAudit(int wellID,int interpID) throws SQLException {//doesn't force the modTimestamp
		Audit temp=new Audit(audit);
		Statement stmt;
		try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
			String sql="UPDATE "+sbdb.DBTableName("LOC")+" SET "+temp.sqlUpdate(sbdb,stmt,false)+" "+
			"WHERE well_id="+wellID+" AND interp_id="+interpID;
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		audit=temp;
	}
	UndoableEdit updateNode(double depth,double age,int bnd,LOCNode node,int wellID,int interpID) throws InvalidFieldException,SBException,SQLException {
		// Compares depths truncated to three decimals. Example: a node at 12.3456 with bnd 4 and a
		// new bnd 3 at depth 12.3451 both truncate to 12345; exactly one of the two types is
		// disconformable, so the change is rejected.
		if (bnd!=node.bnd&&(int)(node.getDepth()*1e3d)==(int)(depth*1e3d)
		&&IGDIntervalZone.isDisconformableBnd(node.bnd)^IGDIntervalZone.isDisconformableBnd(bnd)) {
			throw new InvalidFieldException((IGDIntervalZone.isDisconformableBnd(node.bnd))
			?"New boundary must be disconformable type":"Only horizontal sections can be disconformable");
		}
		// Moving up: among the nodes before this one, the first that is deeper than the new depth
		// decides. Within 0.0029 the new depth snaps onto that node; farther away the move is
		// rejected. Example: prev at 10.000, node at 12, new depth 9.999 snaps to 10.000.
		if (depth<node.depth) {
			for (LOCNode comp:nodes) {
				if (comp==node) break;
				if (comp.depth>depth) {
					if (Math.abs(comp.depth-depth)<0.002899999963119626) {//enable auto unconformity
						depth=comp.depth;
						break;
					} else throw new InvalidFieldException("Cannot change node depth to above previous node.");
				}
			}
		} else if (depth>node.depth) {
			boolean found=false;
			for (LOCNode n:nodes) {
				if (n==node) found=true; else {
					if (found&&(n.depth+0.002899999963119626)<depth) {
						System.out.println("n.depth="+n.depth+",depth="+depth);
						throw new InvalidFieldException("Cannot change node depth to below next node.");
					}
				}
			}
		}
		if (checkForDuplicateNodeInList(node,depth,age)==true) throw new InvalidFieldException("Cannot change node, a node with that depth and age already exists.");
		SbugsCompoundEdit edit=new SbugsCompoundEdit("Update node");
		//update unconformities as necessary
		bnd=updateUncnfs(node,depth,bnd,wellID,interpID,edit);
		edit.addEdit(new LOCNodeEdit(wellID,interpID,node,new LOCNode(depth,age,bnd)));
		edit.doEdits();
		updateAudit(wellID,interpID);
		setChanged();
		notifyObservers();
		return(edit);
	}
	/**
	 * Uses exact double equality on depth and age, not the node keys that addNode compares.
	 */
	private boolean checkForDuplicateNodeInList(LOCNode editedNode,double depth,double age) {
		boolean duplicate=false;
		for (LOCNode n:nodes) {
			if (n==editedNode) continue;
			if (n.depth==depth&&n.age==age) duplicate=true;
		} 
		return(duplicate);
	}
	/**
	 * Move the disconformity at depth to newDepth
	 * @return effective edit or null if no node found at depth
	 */
	UndoableEdit updateDisconf(double depth,double newDepth,int wellID,int interpID) throws InvalidFieldException,SBException,SQLException {
		// n1 is the first disconformable node within 0.0029 of depth. n2 is only the node right
		// after n1, and only if it is also within tolerance; otherwise null is returned.
		LOCNode n1=null,n2=null;
		for (LOCNode node:nodes) {
			if (n1==null) {
				if (Math.abs(node.getDepth()-depth)<0.002899999963119626&&IGDIntervalZone.isDisconformableBnd(node.getBnd())) n1=node;
			} else {
				if (Math.abs(node.getDepth()-depth)<0.002899999963119626) n2=node;
				break;
			}
		}
		if (n1==null||n2==null) return null;
		SbugsCompoundEdit edit=null;
		// Moving up onto the preceding node, within tolerance, merges the two: that node takes
		// n1's bnd, n1 is removed and n2 moves to the preceding node's depth. A preceding node
		// lying below the new depth rejects the move.
		if (newDepth<depth&&nodes.indexOf(n1)>0) {
			LOCNode nodeBefore=nodes.get(nodes.indexOf(n1)-1);
			if ((Math.abs(nodeBefore.depth-newDepth))<0.002899999963119626) {//enable auto unconformity
				newDepth=nodeBefore.depth;//change the boundary type 
				edit=new SbugsCompoundEdit("Update disconformity");
				edit.addEdit(new LOCNodeEdit(wellID,interpID,nodeBefore,new LOCNode(nodeBefore.depth,nodeBefore.age,n1.bnd)));//set bnd of prev node = n1.bnd
				edit.addEdit(new LOCNodeEdit(wellID,interpID,n1,null));//remove node
				edit.addEdit(new LOCNodeEdit(wellID,interpID,n2,new LOCNode(newDepth,n2.age,n2.bnd)));//move n2
			} else if (nodeBefore.depth>newDepth) throw new InvalidFieldException("Cannot change node depth to above previous node.");
		} else if (newDepth>depth&&nodes.indexOf(n2)<(nodes.size()-1)) {
			LOCNode nodeAfter=nodes.get(nodes.indexOf(n2)+1);
			if (Math.abs(nodeAfter.depth-newDepth)<0.002899999963119626) {//enable auto unconformity
				newDepth=nodeAfter.depth;//change the boundary type 
				edit=new SbugsCompoundEdit("Update disconformity");
				edit.addEdit(new LOCNodeEdit(wellID,interpID,n1,new LOCNode(newDepth,n1.age,n1.bnd)));//move n1
				edit.addEdit(new LOCNodeEdit(wellID,interpID,n2,null));//remove node
			} else if (nodeAfter.depth<newDepth) throw new InvalidFieldException("Cannot change node depth to below next node.");
		}
		// With no merge, both nodes of the pair move together to newDepth, keeping their ages and
		// boundaries.
		if (edit==null) {//simple move of node
			edit=new SbugsCompoundEdit("Update disconformity");
			edit.addEdit(new LOCNodeEdit(wellID,interpID,n1,new LOCNode(newDepth,n1.age,n1.bnd)));
			edit.addEdit(new LOCNodeEdit(wellID,interpID,n2,new LOCNode(newDepth,n2.age,n2.bnd)));
		}
		edit.doEdits();
		updateAudit(wellID,interpID);
		setChanged();
		notifyObservers();
		return(edit);
	}
	/**
	 * The left neighbour is reset to bnd 3 when it is disconformable but no longer within 0.001 of
	 * the new depth, and set to 4 when it is not disconformable but now is. The right neighbour
	 * decides this node's own returned bnd by the same test. A node not in the list returns newBnd
	 * unchanged.
	 */
	private int updateUncnfs(LOCNode node,double newDepth,int newBnd,int wellID,int interpID,SbugsCompoundEdit edit) {
		int index=nodes.indexOf(node);if (index<0) return(newBnd);
		if (index>0) {//check left-hand node
			LOCNode previous=nodes.get(index-1);
			boolean sameDepth=Math.abs(previous.getDepth()-newDepth)<0.001;
			if (IGDIntervalZone.isDisconformableBnd(previous.bnd)&&!sameDepth) {//change previous node to constant SR
				edit.addEdit(new LOCNodeEdit(wellID,interpID,previous,new LOCNode(previous.getDepth(),previous.getAge(),3)));
			} else if (!IGDIntervalZone.isDisconformableBnd(previous.bnd)&&sameDepth) {//change previous node to disconformable
				edit.addEdit(new LOCNodeEdit(wellID,interpID,previous,new LOCNode(previous.getDepth(),previous.getAge(),4)));
			} 
		}
		if (index<(nodes.size()-1)) {//check right-hand node
			LOCNode next=nodes.get(index+1);
			boolean sameDepth=Math.abs(next.getDepth()-newDepth)<0.001;
			if (IGDIntervalZone.isDisconformableBnd(newBnd)&&!sameDepth) {//change this node to CSU
				newBnd=3;
			} else if (!IGDIntervalZone.isDisconformableBnd(newBnd)&&sameDepth) {//change this node to disconformable
				newBnd=4;
			}
		}
		return(newBnd);
	}
	/**
	 * Check if LOC equals compare LOC
	 * @param rhs LOC to compare
	 * @return true if both LOCs have the same nodes
	 */
	public boolean equals(LOC rhs) throws SQLException {
		if (rhs.nodes==null) return(false);
		if (nodes.size()!=rhs.nodes.size()) return(false);
		for (int i=0;i<nodes.size();i++) {
			LOCNode node=nodes.get(i);
			if (!node.getKey().equals(rhs.nodes.get(i).getKey())) return(false);
		}
		return(true);
	}
	/**
	 * Inserts the LOC row, then one LOCNODE row per node, through one Statement. Status becomes
	 * STORED only when every insert has returned.
	 */
	public final void store(int wellID,int interpID) throws SQLException {//writes LOC to the database
		if (wellID<1||interpID<0) throw new IllegalArgumentException("Illegal arguments to LOC.store: "+"wellID is "+wellID+", interpID is "+interpID);
		Statement stmt;
		try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
			//LOC table
			String sql="INSERT INTO "+sbdb.DBTableName("LOC")+" "+
			"(well_id,interp_id,std_id,red,green,blue,linewidth,comments,"+Audit.sqlFieldString()+") VALUES ("+
			wellID+","+interpID+","+((prefStdID!=null)?prefStdID:"NULL")+","+colour.getRed()+","+colour.getGreen()+","+colour.getBlue()+","+lineWidth+","+
			SB.DBString(comments)+","+audit.sqlInsert(sbdb,stmt)+")";
			stmt.executeUpdate(sbdb.modQuery(sql));
			//nodes
			for (LOCNode node:nodes) {
				sql="INSERT INTO "+sbdb.DBTableName("LOCNODE")+" "+
				"(well_id,interp_id,node_key,depth,age,bnd) VALUES ("+
				wellID+","+interpID+",'"+node.getKey()+"',"+node.depth+","+node.getAge()+","+node.bnd+")";
				stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}
		status=STORED;
	}
	void delete(int wellID,int interpID) throws SQLException {
		if (wellID<1||interpID<0) throw new IllegalArgumentException("Illegal arguments to LOC.delete: "+
		"wellID is "+wellID+", interpID is: "+interpID);
		// LOCNODE rows are deleted before the LOC row.
		String sqlNodes="DELETE FROM "+sbdb.DBTableName("LOCNODE")+" WHERE well_id="+wellID+" AND interp_id="+interpID;
		String sql="DELETE FROM "+sbdb.DBTableName("LOC")+" WHERE well_id="+wellID+" AND interp_id="+interpID;
		Statement stmt;
		try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sqlNodes));
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		status=NOTSTORED;
	}
	/**
	 * Compares this LOC with another copy of it. A colour difference returns at once, while a
	 * line-width difference does not return, so the node checks that follow can overwrite
	 * conflictReason with a node message. Nodes are matched by key in any order. For example,
	 * equal node sets with a different width give CONFLICT with "Line width different".
	 */
	void updateStatus(LOC loc) throws SQLException {//work out status based on colour, line width & nodes
		status=STORED;
		if (loc==null||loc.nodes.isEmpty()) {
			status=NOTSTORED;
			conflictReason="";
			return;
		}
		if (!colour.equals(loc.colour)) {
			status=CONFLICT;
			conflictReason="Colour different";
			return;
		}
		if (lineWidth!=loc.lineWidth) {
			status=CONFLICT;
			conflictReason="Line width different";
		}
		if (nodes.size()==loc.nodes.size()) {//see if nodes different
			for (LOCNode node:nodes) {
				boolean found=false;
				for (LOCNode cmpNode:loc.nodes) {
					if (node.getKey().equals(cmpNode.getKey())) {
						found=true;
						break;
					}
				}
				if (!found) {
					status=CONFLICT;
					conflictReason="Node at: "+node.getDepth()+"m conflicts";
					break;
				}
			}
		} else {
			status=CONFLICT;
			conflictReason="Number of nodes different";
		}
	}
	public String getConflictReason() {
		return(conflictReason);
	}
	/**
	 * Writes only the well name, line width and colour; nFormat and units are not used.
	 */
	public void writeDEX(FileWriter out,DecimalFormat nFormat,String eol,char units,String wellName) throws IOException {
		out.write("[LOC]"+eol);
		out.write("Well = "+wellName+eol);
		out.write("Line width = "+lineWidth+eol);
		out.write("Colour = "+colour.getRed()+","+colour.getGreen()+","+colour.getBlue()+eol);
		out.write(eol);
	}
	/**
	 * Check that the new LOC depths do not intersect with existing data
	 * @param cTD top depth of existing data
	 * @param cBD base depth of existing data
	 * @param nzTD top depth of new LOC
	 * @param nzBD base depth of new LOC
	 * @return T or F
	 */
	public boolean checkDepthBracketing(int cTD,int cBD,int nzTD,int nzBD) {
		if (nzTD==nzBD) {//new LOC has no thickness
			if (nzTD>cTD&&nzTD<cBD) {
				status=CONFLICT;
				conflictReason="New LOC lies inside existing data";
				return(false);
			} else if (nzTD==cTD&&nzTD==cBD) {
				status=CONFLICT;
				conflictReason="New LOC depths same as existing data";
				return(false);
			}
		} else {
			if (nzTD<cTD&&nzBD>cTD) {
				status=CONFLICT;
				conflictReason="New LOC depths overlap existing data";
				return(false);
			}
			if (nzTD<cBD&&nzBD>cBD) {
				status=CONFLICT;
				conflictReason="New LOC depth overlap existing data";
				return(false);
			}
			if (nzTD>cTD&&nzBD<cBD) {
				status=CONFLICT;
				conflictReason="New LOC depths are overlapped by existing data";
				return(false);
			}
			if (nzTD<cTD&&nzBD>cBD) {
				status=CONFLICT;
				conflictReason="New LOC depths overlap existing data";
				return(false);
			}
			if (nzTD==cTD&&nzBD==cBD) {
				status=CONFLICT;
				conflictReason="New LOC depths are the same as existing data";
				return(false);
			}
		}
		return(true);
	}
	/**
	 * With extrapolate and at least two nodes, a depth beyond either end uses the two end nodes.
	 * Otherwise node1 is the last node at or above depth and node2 the first below it. Example
	 * with nodes (10, 1.0) and (20, 3.0): depth 15 gives 1 + 2·5/10 = 2.0. With extrapolate, depth
	 * 25 gives 4.0; without it, depth 25 gives -1.
	 */
	public double getAge(double depth,boolean extrapolate) {//return the age of location depth
		if (nodes==null||nodes.size()==0) return(-1);
		LOCNode node1=null,node2=null;
		if (extrapolate&&nodes.size()>1) {
			if (depth>=nodes.getLast().depth) {
				// Needs at least two nodes; with only one, the normal bracket search is used.
				node1=nodes.get(nodes.size()-2);
				node2=nodes.getLast();
			} else if (depth<=nodes.getFirst().depth) {
				node1=nodes.getFirst();
				node2=nodes.get(1);
			}
		}
		if (node1==null&&node2==null) {
			for (LOCNode node:nodes) {
				if (depth>=(float)node.depth) node1=node;//find bracket
				if (depth<node.depth&&node2==null) node2=node;//find bracket
			}
		}
		if (node1==null||node2==null) return(-1);//no match
		else if (node1==node2||Math.abs(node1.depth-node2.depth)<0.002899999963119626) return(node1.getAge());//disconformity	
		return(node1.getAge()+(node2.getAge()-node1.getAge())*(depth-node1.depth)/(node2.depth-node1.depth));
	}
	/**
	 * Float overload: it always extrapolates at the ends and needs at least two nodes. At a
	 * disconformable node within 0.001 of depth, it pairs that node with the next one and returns
	 * the smaller or larger age. Example with nodes (5, 0.5), (10, 1.0, bnd 4), (10, 2.0), (20,
	 * 3.0): depth 10 gives 1.0 when minPref is true and 2.0 otherwise.
	 */
	public double getAge(float depth,boolean minPref) {//return the min/max age of location depth
		if (nodes==null||nodes.size()<2) return(-1);
		LOCNode node1=null,node2=null;
		if (depth>=(float)nodes.getLast().depth) {
			node1=nodes.get(nodes.size()-2);
			node2=nodes.getLast();
		} else if (depth<=(float)nodes.getFirst().depth) {
			node1=nodes.getFirst();
			node2=nodes.get(1);
		}
		if (node1==null&&node2==null) {//use normal logic
			Iterator<LOCNode> it=nodes.iterator();
			while (it.hasNext()) {
				LOCNode node=it.next();
				if (IGDIntervalZone.isDisconformableBnd(node.bnd)&&Math.abs(node.depth-depth)<0.001d) {//matches
					node1=node;
					node2=it.next();
					break;
				} else {
					if (depth>=(float)node.depth) node1=node;//find bracket
					if (depth<node.depth&&node2==null) node2=node;//find bracket
				}
			}
		}
		if (node1==null||node2==null) return(-1);//no match
		else if (node1==node2||Math.abs(node1.depth-node2.depth)<0.002899999963119626) return(minPref?Math.min(node1.getAge(),node2.getAge()):Math.max(node1.getAge(),node2.getAge()));//disconformity
		else return(node1.getAge()+(node2.getAge()-node1.getAge())*(depth-node1.depth)/(node2.depth-node1.depth));
	}
	/**
	 * Same search as getDepthOfAge, with null turned into -1.
	 */
	public double getDepth(double age,Double minDepth,Double maxDepth,boolean first) {
		Double d = getDepthOfAge(age, minDepth, maxDepth, first);
		if (d==null) return(-1);
		return(d);
	}
	/**
	 * Return depth of age
	 * @param age
	 * @param minDepth - may be null but must match max
	 * @param maxDepth - may be null but must match min
	 * @param first search from the first node rather than from the last
	 * @return depth in m - null if no match
	 */
	public Double getDepthOfAge(double age,Double minDepth,Double maxDepth,boolean first) {
		if (Double.isNaN(age)) return null;
		if (minDepth==null^maxDepth==null) throw new IllegalArgumentException("Only one depth bracket specified in LOC.getDepth");
		if (nodes==null||nodes.size()==0) return(null);//empty LOC
		// With first false, the iterator is run to the end so that the loop below walks from the
		// deepest node upwards.
		ListIterator it=nodes.listIterator();
		if (!first) while (it.hasNext()) it.next();//fast forward
		LOCNode last=null;
		while (first?it.hasNext():it.hasPrevious()) {
			LOCNode node=(LOCNode)(first?it.next():it.previous());
			// A node whose age is within 1e-3 returns its depth at once, even when that depth lies
			// outside minDepth..maxDepth.
			if (Math.abs(node.age-age)<1e-3) return node.depth;//rounding error - bang on it!
			// A segment matches when age lies in (smaller age, larger age]. A match outside the
			// depth bracket does not stop the search. Example with nodes (10, 1), (20, 3), (30, 2)
			// and age 2.5: first=true gives 17.5, while first=false finds the 20–30 segment first
			// and gives 25.
			if (last!=null&&age>Math.min(node.age,last.age)&&age<=Math.max(node.age,last.age)) {
				LOCNode node1=node;
				LOCNode node2=last;
				double depth=getDepth(age,node1,node2);
				if (minDepth==null||(depth>=minDepth&&depth<=maxDepth)) return depth;//don't continue if depth is before min or after max
			}
			last=node;
		}
		return null;
	}
	/**
	 * Both getAge calls take float arguments, so they use the float overload: the minimum age at
	 * fromDepth and the maximum at toDepth. The limits are then widened by the ages of nodes
	 * between the two depths. An empty list returns {-1, -1}.
	 */
	public float[] getAgeLimits(float fromDepth, float toDepth) {
		if (nodes.isEmpty()) {
			return(new float[]{-1f,-1f});
		}
		float[] limits=new float[2];//min,max
		double age1=getAge(fromDepth,true), age2=getAge(toDepth,false);
		limits[0]=(float)Math.min(age1,age2); limits[1]=(float)Math.max(age1,age2);//initialisation
		Iterator<LOCNode> it=nodes.iterator();
		while (it.hasNext()) {
			LOCNode node=it.next();
			if (node.getDepth()<fromDepth) continue;//strict comparison 
			else if (node.getDepth()>toDepth) break;
			if (node.getAge()<limits[0]) limits[0]=(float)node.getAge();
			if (node.getAge()>limits[1]) limits[1]=(float)node.getAge();
		}
		return(limits);
	}
	/**
	 * Orders the pair so node1 is shallower. Ages within 0.0029 of either end snap to that node's
	 * depth. An age outside the pair's range trips the assertion when assertions are enabled and
	 * returns -1.
	 */
	private static double getDepth(double age,LOCNode node1,LOCNode node2) {//matches age
		if (node1==null||node2==null) return(-1);//no match
		else if (age<Math.min(node1.age,node2.age)||age>Math.max(node1.age,node2.age)) {
			assert(false);
			return(-1);
		} else if (node1==node2||Math.abs(node1.depth-node2.depth)<0.002899999963119626) return(node1.depth);//disconformity
		else if (Math.abs(age-node1.getAge())<0.002899999963119626) return(node1.depth);
		else if (Math.abs(node2.getAge()-age)<0.002899999963119626) return(node2.depth);
		else {//extrapolation/interpolation						
			if (node1.depth>node2.depth) {
				LOCNode temp=node1;
				node1=node2;
				node2=temp;
			}
			// normal means age rises with depth. Example with nodes (10, 1) and (20, 3) at age 2:
			// 10 + 10/2·1 = 15. With the ages reversed, the same formula measures from node1's
			// older age downwards.
			boolean normal=(node1.getAge()<node2.getAge());
			return node1.depth+(node2.depth-node1.depth)/(normal?(node2.getAge()-node1.getAge()):(node1.getAge()-node2.getAge()))*(normal?(age-node1.getAge()):(node1.getAge()-age));
		}
	}
	/**
	 * Returns one depth for every segment whose age range (younger, older] holds age, so a
	 * reversed stretch can give several. Example with nodes (10, 1), (20, 3), (30, 2) at age 2.5:
	 * {17.5, 25}. Pairs less than 0.01 apart in depth give the shallower depth.
	 */
	public double[] getDepths(double age) {//use for repeated jobs!
		if (nodes==null||nodes.isEmpty()) return(null);
		if (age<getMinAge()) return(null);//out of limits
		if (age>getMaxAge()) return(null);//out of limits
		LinkedList<Double> depths=new LinkedList<Double>();
		double depth;
		LOCNode lastNode=null;
		for (Iterator it=nodes.iterator();it.hasNext();) {
			LOCNode node=(LOCNode)it.next();
			if (lastNode==null) {lastNode=node;continue;}
			LOCNode younger=(lastNode.getAge()<node.getAge())?lastNode:node;
			LOCNode older=(younger==lastNode)?node:lastNode;
			if (age>younger.getAge()&&age<=older.getAge()) {
				LOCNode node1=(lastNode.depth<node.depth)?lastNode:node;
				LOCNode node2=(node1==lastNode)?node:lastNode;
				boolean normal=(node1.getAge()<node2.getAge());
				if (Math.abs(node1.depth-node2.depth)<0.01d) {
					depth=node1.depth;//disconformity
				} else {//extrapolation/interpolation
					depth=node1.depth+(node2.depth-node1.depth)/(normal?(node2.getAge()-node1.getAge()):(node1.getAge()-node2.getAge()))*(normal?(age-node1.getAge()):(node1.getAge()-age));
				}
				depths.add(depth);//add the depth
			}
			lastNode=node;
		}
		if (depths.isEmpty()) return(null);//no match
		double[] d=new double[depths.size()];
		for (int i=0;i<depths.size();i++) d[i]=depths.get(i);
		return(d);
	}
	/**
	 * Looks at the segment around depth: true when the deeper node is at least as old, false when
	 * it is younger, and null when no bracket is found.
	 */
	public Boolean isAgeIncreasing(double depth) throws SBException {//returns true if age goes up with depth at depth
		if (nodes==null||nodes.isEmpty()) return(null);//undiscoverable
		Iterator it=nodes.iterator();
		LOCNode node1=null,node2=null;
		while (it.hasNext()) {
			LOCNode node=(LOCNode)it.next();
			if (depth>=(float)node.depth) node1=node;//find bracket
			else if (depth<node.depth) {
				node2=node;//find bracket
				break;
			}
		}
		// When no deeper node exists, a depth on the last node compares the last node against the
		// one before it. If node1 is null here, this line throws.
		if (node1==null||node2==null) {
			//hack! Fails when interpolating before top standard or after base standard
			if ((node2==null&&nodes.size()>1&&Math.abs(nodes.getLast().depth-node1.depth)<1e-3d)) return(nodes.getLast().getAge()>nodes.get(nodes.size()-2).getAge());
			else return(null);//no data
		}
		if (node2.getAge()<node1.getAge()) return(false);
		else return(true);
	}
	/**
	 * Relies on list order; an empty list gives 0.
	 */
	public double getMaxDepth() {
		if (nodes==null||nodes.isEmpty()) return(0f);
		return(nodes.getLast().getDepth());
	}
	public double getMinDepth() {
		if (nodes==null||nodes.isEmpty()) return(0f);
		return(nodes.getFirst().getDepth());
	}
	/**
	 * Returns depth change over age change for the bracketing pair, with the end pairs used
	 * outside the range. Example with nodes (10, 1) and (20, 3) at depth 15: 10/2 = 5. A node with
	 * bnd 4 or 5 matched within 0.001 is paired with the node after it.
	 */
	public float getSedimentationRate(double depth) {
		if (nodes==null||nodes.size()<2) return(-1);
		LOCNode node1=null,node2=null;
		if (depth>=(float)nodes.getLast().depth) {
			node1=nodes.get(nodes.size()-2);
			node2=nodes.getLast();
		} else if (depth<=(float)nodes.getFirst().depth) {
			node1=nodes.getFirst();
			node2=nodes.get(1);
		}
		if (node1==null&&node2==null) {
			for (Iterator<LOCNode> it=nodes.iterator();it.hasNext();) {
				LOCNode node=it.next();
				if ((node.bnd==4||node.bnd==5)&&Math.abs(node.depth-depth)<0.001d) {//matches
					node1=node;
					node2=it.next();
					break;
				} else {
					if (depth>=(float)node.depth) node1=node;//find bracket
					if (depth<node.depth&&node2==null) node2=node;//find bracket
				}
			}
		}
		if (node1==null||node2==null) return(-1);//no match
		else return((float)((node2.depth-node1.depth)/(node2.getAge()-node1.getAge())));
	}
	//Accessors
	public int getStdIDPref() {
		if (prefStdID!=null) return(prefStdID); else return(0);
	}
	public Color getColour() {return(colour);}
	public float getLineWidth() {return(lineWidth);}
	public String getComment() {return(comments);}
	/**
	 * Returns the live list, so changes made by a caller bypass the database and the audit.
	 */
	public LinkedList<LOCNode> getNodes() {return nodes;}
	Date getUpdated() {return(audit.updated);}
	/**
	 * The comment is trimmed, and an empty result is stored as NULL. An unchanged value, including
	 * null against null, writes nothing and leaves the audit alone.
	 */
	public void updateComment(String newComment,int wellID,int interpID) throws SQLException {
		newComment=newComment.trim();//remove leading/trailing whitespace
		if (newComment.isEmpty()) newComment=null;
		if (SB.equal(newComment,comments)) return;//no effective change
		String sql="UPDATE "+sbdb.DBTableName("LOC")+" SET comments="+((newComment==null)?"NULL":SB.DBString(newComment))+
		" WHERE well_id="+wellID+" AND interp_id="+interpID;
		Statement stmt;
		try (Statement stmt2 = stmt = sbdb.getDatabase().createStatement()) {
			stmt.executeUpdate(sbdb.modQuery(sql));
		}
		this.comments=newComment;
		updateAudit(wellID,interpID);
	}
	public Iterator<LOCNode> getNodeIterator() {
		return(nodes.iterator());
	}
	public double getMinAge() {
		// Starts from 9999; any result above 9000 is reported as 0, which is what an empty list
		// returns.
		double age=9999;
		for (Iterator<LOCNode> it=nodes.iterator();it.hasNext();) {
			LOCNode node=it.next();
			if (node.getAge()<age) age=node.getAge();
		}
		if (age>9000) return(0);
		return(age);
	}
	public double getMaxAge() {
		// Starts from 0, so an empty list, or one with only negative ages, gives 0.
		double age=0;
		for (Iterator<LOCNode> it=nodes.iterator();it.hasNext();) {
			LOCNode node=it.next();
			if (node.getAge()>age) age=node.getAge();
		}
		return(age);
	}
	/**
	 * Relies on depth order: the scan stops at the first node deeper than maxDepth. A null
	 * maxDepth covers every node.
	 */
	public double getMaxAge(Double maxDepth) {
		double age=0;
		for (Iterator<LOCNode> it=nodes.iterator();it.hasNext();) {
			LOCNode node=it.next();
			if (node.getAge()>age&&(maxDepth==null||node.getDepth()<=maxDepth)) age=node.getAge();
			if (maxDepth!=null&&node.getDepth()>maxDepth) break;
		}
		return(age);
	}
	/**
	 * Walks from the deepest node upwards, starting from the overall maximum age, and stops at the
	 * first node shallower than minDepth.
	 */
	public double getMinAge(double minDepth) {
		double age=getMaxAge();
		for (ListIterator<LOCNode> it=nodes.listIterator(nodes.size());it.hasPrevious();) {
			LOCNode node=it.previous();
			if (node.getDepth()<minDepth) return(age);
			if (node.getAge()<age) age=node.getAge();
		}
		return(age);
	}
	public Point2D getAgeRange(double minDepth,double maxDepth) {
		assert(minDepth<maxDepth);
		// Uses the double getAge without extrapolation; a -1 result is replaced by the first or
		// last node's age before node ages inside the depth range widen the bounds.
		double age1=getAge(minDepth,false), age2=getAge(maxDepth,false);
		if (age1<0d) age1=nodes.get(0).age; if (age2<0d) age2=nodes.get(nodes.size()-1).age;
		double min=Math.min(age1,age2); double max=Math.max(age1,age2);//initialisation
		for (LOCNode node:nodes) {
			if (node.depth<minDepth) continue;//strict comparison 
			else if (node.depth>maxDepth) break;
			if (node.age<min) min=node.age;
			if (node.age>max) max=node.age;
		}
		assert(min>=0d&&max>=0d);
		return(new Point2D.Double(min,max));
	}
	public Point2D getDepthRange(double minAge,double maxAge) {
		assert(minAge<maxAge);
		// depth1 searches from the top for minAge and depth2 from the base for maxAge; a -1 result
		// falls back to the first or last node's depth.
		double depth1=getDepth(minAge,null,null,true), depth2=getDepth(maxAge,null,null,false);
		if (depth1<0d) depth1=nodes.get(0).depth; if (depth2<0d) depth2=nodes.get(nodes.size()-1).depth;
		double min=Math.min(depth1,depth2); double max=Math.max(depth1,depth2);//initialisation
		for (LOCNode node:nodes) {
			if (node.age<minAge||node.age>maxAge) continue;
			if (node.depth<min) min=node.depth;
			if (node.depth>max) max=node.depth;
		}
		assert(min>=0d&&max>=0d);
		return(new Point2D.Double(min,max));
	}
	/**
	 * Each disconformable node is paired with the next non-disconformable node. Disconformable
	 * nodes in between are consumed by the inner loop and start no entry of their own. A trailing
	 * disconformable node with no closing node ends the scan, and entries already found are kept.
	 * Example with (10, 1, bnd 4), (10, 2): ages [1, 2], depth 10, normal true.
	 */
	public Disconformity[] getDisconformities() {
		LinkedList<LOC.Disconformity> discnfNodes=new LinkedList<LOC.Disconformity>();
		outer:
		for (Iterator<LOCNode> it=nodes.iterator();it.hasNext();) {
			LOCNode node=it.next();
			if (IGDIntervalZone.isDisconformableBnd(node.bnd)) {
				double age1=node.getAge();
				LOCNode node2=null;
				while (node2==null||IGDIntervalZone.isDisconformableBnd(node2.bnd)) {
					if (!it.hasNext()) break outer;//no closing node
					node2=(LOCNode)it.next();
				}
				double age2=node2.getAge();
				double[] ages=new double[]{Math.min(age1,age2),Math.max(age1,age2)};
				double depth=node.depth;
				discnfNodes.add(new LOC.Disconformity(ages,depth,age2>age1,node.bnd));
			}
		}
		if (discnfNodes.isEmpty()) return(null);
		return(discnfNodes.toArray(new LOC.Disconformity[0]));
	}
	/**
	 * Holds one disconformity: its ages sorted as min then max, the depth, whether age rises
	 * across it, and the opening node's bnd. getAges hands out the internal array.
	 */
	public static class Disconformity {
		final private double[] ages; final private double depth; final private boolean normal; final private int bnd;
		Disconformity(double[] ages,double depth,boolean normal,int bnd) {
			this.depth=depth; this.ages=ages; this.normal=normal; this.bnd=bnd;
		}
		public double[] getAges() {return(ages);}
		public double getDepth() {return(depth);}
		public boolean getNormal() {return(normal);}
		public int getBnd() {return(bnd);}
	}
	/**
	 * A run begins at the node before the first age decrease and ends at the last node of the run.
	 * Example with (10, 1), (20, 3), (30, 2), (40, 1.5), (50, 4): {{20, 40}}. With no decrease, or
	 * fewer than two nodes, null is returned.
	 */
	public double[][] getReversals() {//depth intervals where age decreases with depth
		Iterator<LOCNode> it=nodes.listIterator();
		LOCNode lastNode=null;
		LinkedList<double[]> revs=new LinkedList<double[]>();
		double[] rev=null;
		while (it.hasNext()) {
			LOCNode node=it.next();
			if (lastNode==null) {lastNode=node; continue;}
			if (node.getAge()<lastNode.getAge()) {
				if (rev==null) {rev=new double[2]; rev[0]=lastNode.depth;}
			} else if (rev!=null) {
				rev[1]=lastNode.depth;
				revs.add(rev);
				rev=null;
			} 
			lastNode=node;
		}
		if (rev!=null) {
			rev[1]=lastNode.depth;
			revs.add(rev);
		}
		if (revs.isEmpty()) return null;
		double[][] depths=new double[revs.size()][]; 
		for (int i=0;i<revs.size();i++) depths[i]=revs.get(i);
		return(depths);
	}
	public void verifyNodes() {}
	void setAnalyst(Userdef analyst) throws SQLException, SBException {//not with db open
		// The analyst may only be set while the database is not connected.
		if (sbdb!=null&&sbdb.isConnected()) throw new SBException("Attempt to set analyst on connected database for LOC");
		audit.setAnalyst(analyst.getUsrID());
	}
	/**
	 * Uses the node right after the given one; the last node or an unknown node gives an empty
	 * string. A disconformable node reports the age gap scaled by the format's multiplier.
	 * Otherwise the result is depth change in the chosen units over age change, divided by the
	 * multiplier, to 3 significant figures; ages within 0.001 give the infinity sign.
	 */
	public String getRateString(LOCNode node,char units,AgeFormat af) {
		LOCNode n=null; for (Iterator it=getNodeIterator();it.hasNext();) {LOCNode itNode=(LOCNode)it.next(); if (itNode==node) {if (it.hasNext()) n=(LOCNode)it.next(); break;}}
		if (n==null) return("");
		if (IGDIntervalZone.isDisconformableBnd(node.getBnd())) {return(SB.roundToSignificantFigures((n.getAge()-node.getAge())*af.getMultiplyer(),3)+" "+af.getDescr());
		} else {
			String sedRate="";
			if (Math.abs(n.getAge()-node.getAge())<0.001d) sedRate+="\u221e"; 
			else {
				double r=(DepthUtils.convFromM(n.getDepth(),units)-DepthUtils.convFromM(node.getDepth(),units))/
				(n.getAge()-node.getAge());
				r=r/af.getMultiplyer();
				sedRate+=SB.roundToSignificantFigures(r,3);
			}
			return(sedRate+" "+DepthUnits.getUnits(units).getAbr()+"/"+af.getDescr());
		}
	}
	public AgeFormat getAgeFormatIdeal() {
		// A maximum age below 5 selects KA, otherwise MA.
		if (getMaxAge()<5) return AgeFormat.KA; else return AgeFormat.MA;
	}
	/**
	 * originalNode null means an insert, newNode null means a delete, and both set means a
	 * replacement. The edit acts on the enclosing LOC's nodes list and database.
	 */
	public class LOCNodeEdit extends SbugsEdit {
		private final String presentationName;
		private final int wellID,interpID;
		private final LOCNode originalNode,newNode;
		private LOCNodeEdit(int wellID,int interpID,LOCNode originalNode,LOCNode newNode) {
			this.wellID=wellID;this.interpID=interpID;
			this.originalNode=originalNode;this.newNode=newNode;
			String s="";
			if (originalNode!=null&&newNode!=null) {
				s="update node ";
				if (originalNode.bnd!=newNode.bnd) s+="line style";
			} else if (originalNode!=null) s="delete node";
			else s="new node";
			this.presentationName=s;
		}
		/**
		 * Runs redo directly. A SQLException wrapped by redo is unwrapped and rethrown as checked;
		 * a wrapped exception of any other kind rethrows the RuntimeException.
		 */
		public void doEdit() throws SQLException {
			try {
				redo();
			} catch (RuntimeException re) {
				if (re.getCause()!=null) {
					if (re.getCause() instanceof SQLException) {
						throw((SQLException)re.getCause());
					} else {
						throw re;
					}
				}
			}
		}
		private void insertActionDB(LOCNode node) throws SQLException {
			node.store(sbdb,wellID,interpID);
		}
		/**
		 * Re-sorts the whole list after every insert, so undo and redo restore the node order.
		 */
		private void insertActionModel(LOCNode node) {
			nodes.add(node);
			Collections.sort(nodes);//sort nodes
		}
		private void deleteActionDB(LOCNode node) throws SQLException {
			node.delete(sbdb,wellID,interpID);
		}
		private void deleteActionModel(LOCNode node) {
			nodes.remove(node);
		}
		@Override
		public void undo() {
			try {
				if (newNode!=null) deleteActionDB(newNode);
				if (originalNode!=null) insertActionDB(originalNode);
				sbdb.commit();
			} catch (SQLException e) {
				sbdb.doRollback();//remember rollback or commit!!!
				throw new RuntimeException("SQL Error undoing LOCNode edit",e);
			}
			if (newNode!=null) deleteActionModel(newNode);
			if (originalNode!=null) insertActionModel(originalNode);
			setChanged();
			notifyObservers();
			super.undo();
		}
		@Override
		public void redo() {
			try {
				if (originalNode!=null) deleteActionDB(originalNode);
				if (newNode!=null) insertActionDB(newNode);
				sbdb.commit();
			} catch (SQLException e) {
				sbdb.doRollback();//remember rollback or commit!!!
				throw new RuntimeException("SQL Error redoing LOCNode edit",e);
			}
			if (originalNode!=null) deleteActionModel(originalNode);
			if (newNode!=null) insertActionModel(newNode);
			setChanged();
			notifyObservers();
			super.redo();
		}
		@Override
		public String getPresentationName() {
			return(presentationName);
		}
	}
}
