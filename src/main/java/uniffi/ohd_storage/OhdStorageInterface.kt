/*
 * Declares the operations on a local store: writing, querying and counting events, reviewing
 * pending events, grants, cases, signers, emergency settings, deletion, export and chart
 * rendering. Every method is a plain, non-suspending call. Types chain across calls:
 * registerRemoteShare returns the RemoteShareDto that startShareResponder takes, and
 * startShareResponder returns a ShareResponderHandle whose isRunning and stop are the only further
 * calls on it.
 */
package uniffi.ohd_storage

interface OhdStorageInterface {
    fun `approvePending`(`pendingUlid`: kotlin.String, `alsoAutoApproveEventType`: kotlin.Boolean) 
    fun `attachBlob`(`eventUlid`: kotlin.String, `filename`: kotlin.String?, `mimeType`: kotlin.String?, `data`: kotlin.ByteArray): AttachmentInfo
    fun `auditQuery`(`filter`: AuditFilterDto): List<AuditEntryDto>
    fun `countEvents`(`filter`: EventFilterDto): kotlin.ULong
    fun `countSources`(`filter`: EventFilterDto): kotlin.ULong
    fun `createGrant`(`req`: CreateGrantInputDto): GrantTokenDto
    /**
     * Input and output are JSON carried as plain strings, so callers parse the result themselves;
     * listTools likewise returns one string rather than a typed list.
     */
    fun `executeTool`(`name`: kotlin.String, `inputJson`: kotlin.String): kotlin.String
    fun `exportAll`(): kotlin.ByteArray
    fun `forceCloseCase`(`caseUlid`: kotlin.String) 
    fun `formatVersion`(): kotlin.String
    fun `getCase`(`caseUlid`: kotlin.String): CaseDetailDto
    /**
     * The result is nullable, so callers must handle an absent configuration.
     */
    fun `getEmergencyConfig`(): EmergencyConfigDto?
    fun `hardDeleteEventsInRange`(`fromMs`: kotlin.Long, `toMs`: kotlin.Long, `eventTypes`: List<kotlin.String>): kotlin.ULong
    fun `issueRetrospectiveGrant`(`caseUlid`: kotlin.String, `req`: RetroGrantInputDto): GrantTokenDto
    fun `issueSelfSessionToken`(): kotlin.String?
    fun `listCases`(`stateFilter`: CaseStateDto?): List<CaseDto>
    fun `listChannels`(): List<ChannelDto>
    fun `listEventTypes`(`filter`: EventFilterDto): List<EventTypeSummaryDto>
    fun `listGrants`(`filter`: ListGrantsFilterDto): List<GrantDto>
    fun `listPending`(): List<PendingEventDto>
    fun `listSigners`(): List<SignerDto>
    fun `listTools`(): kotlin.String
    fun `path`(): kotlin.String
    fun `protocolVersion`(): kotlin.String
    fun `putEvent`(`input`: EventInputDto): PutEventOutcomeDto
    fun `putEventBatch`(`events`: List<EventInputDto>): List<PutEventOutcomeDto>
    /**
     * Unlike putEventBatch, this takes an atomic flag; both return a list of PutEventOutcomeDto.
     */
    fun `putEvents`(`inputs`: List<EventInputDto>, `atomic`: kotlin.Boolean): List<PutEventOutcomeDto>
    fun `queryEvents`(`filter`: EventFilterDto): List<EventDto>
    fun `registerRemoteShare`(`grantUlid`: kotlin.String, `relayOrigin`: kotlin.String, `identityKeyHex`: kotlin.String, `shareLabel`: kotlin.String?): RemoteShareDto
    fun `registerSigner`(`signerKid`: kotlin.String, `signerLabel`: kotlin.String, `sigAlg`: kotlin.String, `publicKeyPem`: kotlin.String): SignerDto
    fun `rejectPending`(`pendingUlid`: kotlin.String, `reason`: kotlin.String?) 
    fun `renderChartJson`(`chartSpecJson`: kotlin.String, `dark`: kotlin.Boolean): kotlin.String
    fun `renderHeartRateShowcase`(`dark`: kotlin.Boolean): kotlin.String
    fun `renderWidgetJson`(`widgetJson`: kotlin.String, `dark`: kotlin.Boolean): kotlin.String
    fun `revokeGrant`(`grantUlid`: kotlin.String, `reason`: kotlin.String?) 
    fun `revokeSigner`(`signerKid`: kotlin.String) 
    fun `setEmergencyConfig`(`cfg`: EmergencyConfigDto) 
    fun `setGrantSuspended`(`grantUlid`: kotlin.String, `suspended`: kotlin.Boolean) 
    fun `softDeleteEventsBefore`(`cutoffMs`: kotlin.Long): kotlin.ULong
    /**
     * The share argument has the type registerRemoteShare returns for the same grantUlid.
     */
    fun `startShareResponder`(`grantUlid`: kotlin.String, `share`: RemoteShareDto, `relayTunnelUrl`: kotlin.String, `identityKeyHex`: kotlin.String, `allowInsecureDev`: kotlin.Boolean): ShareResponderHandle
    fun `updateGrant`(`grantUlid`: kotlin.String, `update`: GrantUpdateDto) 
    fun `userUlid`(): kotlin.String
    
    /**
     * The empty companion gives extension members a place to hang on the interface name.
     */
    companion object
}
