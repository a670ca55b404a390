package model2_1;

/**
 *
 * Provides the minimal interface for ProjectMember
 */
public interface ProjectMember {

    int getProjID();
}
