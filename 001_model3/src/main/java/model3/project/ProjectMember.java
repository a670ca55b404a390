package model3.project;

/**
 * Classes that implement this interface belong to a Project.
 */
public interface ProjectMember {

	/**
	 * @return The ID of the Project that this object is a member of.
	 */
	int getProjID();
}
