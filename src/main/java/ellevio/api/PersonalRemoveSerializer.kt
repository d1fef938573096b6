/*
 * Builds a new polymorphic serializer for ActionsApi.PersonalRemove on each call.
 */
package ellevio.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer

object PersonalRemoveSerializer
  : () -> KSerializer<Any>
{
  // The cast only widens the declared type, so values must still be PersonalRemove subtypes.
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): KSerializer<Any>
    = PolymorphicSerializer(ActionsApi.PersonalRemove::class) as KSerializer<Any>
}
