package model3;

// Something with a name and an age
interface SurfaceBase {
   
    /**
     * Name of the item.
     */
    String getName();
    /**
     * Age of the item.
     */
    double getAge();
}
