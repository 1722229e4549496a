// Stand-in for CircularProgressIndicator (not served by any registry): only the type of ProfileFragment's unassigned field.
package antonkozyriatskyi.circularprogressindicator;

public class CircularProgressIndicator {
}
