/*
 * Receives each change to the set of breakpoints, one breakpoint at a time or the whole list.
 */
package ro.dalvetec.debugger.breakpoints;

import java.util.List;

/**
 * Told of changes to the breakpoints.
 */
public interface BreakpointListener {

  void breakpointRegistered(Breakpoint breakpoint);

  void breakpointDeleted(Breakpoint breakpoint);

  void breakpointUpdated(Breakpoint breakpoint);

  void breakpointsChanged(List<Breakpoint> breakpoints);
}
