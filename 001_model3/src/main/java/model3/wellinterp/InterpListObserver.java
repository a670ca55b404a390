package model3.wellinterp;

// a listener on inter-point list changs
public interface InterpListObserver {
	// an interp list has changed - refresh view
	public void interpListChanged(InterpItem item);
}
