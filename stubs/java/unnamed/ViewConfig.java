/*
 * Stand-in for the view configuration a viewport/size calculation reads (here only a type).
 */
package unnamed;

public interface ViewConfig {
}
