/*
 * One step of a ranged double: increase or decrease the char at an index of its shown text.
 */
package DalsaBex.dial;

final class _RDOperation
{
   
   enum EKind
   {
      IncChar,
      DecChar
   }
   
   final EKind kind;
   final int charIndex;
   
   _RDOperation(final EKind kind, final int charIndex)
   {
      this.kind = kind;
      this.charIndex = charIndex;
   }
   
}
