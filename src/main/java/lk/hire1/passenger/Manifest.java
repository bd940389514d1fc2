/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package lk.hire1.passenger;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="lk.hire1.passenger.permission.C2D_MESSAGE";
  }
}
