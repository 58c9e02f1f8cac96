package gardarex;

/**
 * Undo interface that is used to rollback motelmate if a update attempt fails.
 *
 */
interface Undo{

  /**
   * Steps are recorded as each change is made and executed in reverse order during rollback.
   */
  public void execute();

}
