/*
 * Declares the operations of a remote store, a smaller set than the local one: events, grants,
 * cases, pending events, audit and tools. Here getCase returns CaseDto rather than CaseDetailDto,
 * export returns a ULong instead of bytes, and deleteEvents takes nullable bounds. setBearerToken
 * and whoami have no local counterpart.
 */
package uniffi.ohd_storage

interface RemoteOhdStorageInterface {
    fun `auditQuery`(`filter`: AuditFilterDto): List<AuditEntryDto>
    fun `countEvents`(`filter`: EventFilterDto): kotlin.ULong
    fun `countSources`(`filter`: EventFilterDto): kotlin.ULong
    fun `createGrant`(`req`: CreateGrantInputDto): GrantTokenDto
    fun `deleteEvents`(`fromMs`: kotlin.Long?, `toMs`: kotlin.Long?, `eventTypes`: List<kotlin.String>): kotlin.ULong
    fun `executeTool`(`name`: kotlin.String, `inputJson`: kotlin.String): kotlin.String
    fun `export`(): kotlin.ULong
    fun `getCase`(`caseUlid`: kotlin.String): CaseDto
    fun `listCases`(`stateFilter`: CaseStateDto?): List<CaseDto>
    fun `listEventTypes`(`filter`: EventFilterDto): List<EventTypeSummaryDto>
    fun `listGrants`(`filter`: ListGrantsFilterDto): List<GrantDto>
    fun `listPending`(): List<PendingEventDto>
    fun `listTools`(): kotlin.String
    fun `protocolVersion`(): kotlin.String
    fun `putEvent`(`input`: EventInputDto): PutEventOutcomeDto
    fun `putEvents`(`inputs`: List<EventInputDto>, `atomic`: kotlin.Boolean): List<PutEventOutcomeDto>
    fun `queryEvents`(`filter`: EventFilterDto): List<EventDto>
    fun `setBearerToken`(`token`: kotlin.String) 
    fun `whoami`(): WhoAmIDto
    
    companion object
}
