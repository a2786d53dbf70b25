/*
 * On class load, builds a stack frame placed in the _COROUTINE package under CollectionUtils'
 * simple name, with the file and line of its own creation point. It then resolves the canonical
 * names of BaseContinuation and of this class, falling back to a fixed Kotlin class name when a
 * lookup throws. marker is always 0.
 */
package unnamed;

public abstract class CoroutineStackTrace {
  private static final String ARTIFICIAL_FRAME_PACKAGE = "_COROUTINE";

  public static final int marker;

  static {
      marker = 0;
      Throwable throwable = new Exception();
      String simpleName = CollectionUtils.class.getSimpleName();
      // Frame 0 of a freshly created exception is this static initializer itself.
      StackTraceElement stackTraceElement = throwable.getStackTrace()[0];
      new StackTraceElement(ARTIFICIAL_FRAME_PACKAGE + "." + simpleName, "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
      Object name;
      try {
          name = BaseContinuation.class.getCanonicalName();
      } catch (Throwable e) {
          name = new ResultFailure(e);
      }
      String className = (String) (ResultValues.exceptionOrNull(name) != null
          ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
          : name);
      Object name2;
      try {
          name2 = CoroutineStackTrace.class.getCanonicalName();
      } catch (Throwable e) {
          name2 = new ResultFailure(e);
      }
      String className2 = (String) (ResultValues.exceptionOrNull(name2) != null
          ? "kotlinx.coroutines.internal.StackTraceRecoveryKt"
          : name2);
  }
}
