/*
 * Declares the Realm sheet, whose every field has a default, with a lookup of one occurrence by id
 * and the string constants that its type, resultsType and actionType fields hold. SheetNavigator
 * compares type against the type constants to choose the screen that opens a sheet, and compares
 * actionType against the action constants to choose what the action button does. Any type without
 * its own branch falls back to the generic sheet screen. Any unlisted actionType does nothing.
 */
package app.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The Realm "Sheet": an article, event, product, audio, gallery, info or game page of the app.
 * Every parameter has a default, so Realm can create it without arguments.
 */
open class Sheet(
    var id: String = "",
    var categoryId: String = "",
    var title: String = "",
    var type: String = "",
    var kind: String = SheetKind.DEFAULT.value,
    var description: String = "",
    var referenceText: String = "",
    var place: String? = null,
    var price: Float? = null,
    var sortOrder: Int = 0,
    var source: String = "",
    var searchText: String = "",
    var actionType: String = "",
    var actionValue: String = "",
    var audioUrl: String = "",
    var audioTitle: String = "",
    var audioDurationSeconds: Int = 0,
    var suggestionsTitle: String = "",
    var isLocked: Boolean = false,
    var hasSecondaryIcon: Boolean = false,
    var isShareable: Boolean = false,
    var isScheduled: Boolean = false,
    var isRecurring: Boolean = false,
    var isLinkedToCategory: Boolean = false,
    var hiddenFromAgenda: Boolean = false,
    var addressesHidden: Boolean = false,
    var buttonMapProvider: String? = null,
    var buttonGpxColor: String? = null,
    var mapPinColor: String? = null,
    var buttonActionLinkId: String? = null,
    var originalLanguage: String? = null,
    var isShowingTranslatedTexts: Boolean = false,
    var titleTranslations: RealmList<Translation> = RealmList(),
    var bodyTranslations: RealmList<Translation> = RealmList(),
    var occurrences: RealmList<Occurrence> = RealmList(),
    var photos: RealmList<SheetImage> = RealmList(),
    var places: RealmList<PlaceGeo> = RealmList(),
    var attributes: RealmList<PlaceAttribute> = RealmList(),
    var techniques: RealmList<Technique> = RealmList(),
    var attachments: RealmList<SheetAttachment> = RealmList(),
    var contacts: RealmList<ContactInfo> = RealmList(),
    var contactsExtra: RealmList<ContactInfo> = RealmList(),
    var complementaryInfo: RealmList<ContactInfo> = RealmList(),
    var complementaryInfoExtra: RealmList<ContactInfo> = RealmList(),
    var tags: RealmList<Tag> = RealmList(),
    var relatedSheets: RealmList<Sheet> = RealmList(),
    var screen: Screen? = null,
    var variationTypes: RealmList<SheetVariationType> = RealmList(),
    var formComponents: RealmList<GFormComponent> = RealmList(),
    // Games: the question, its answers and pictures, and what the user did.
    var introduction: String = "",
    var question: String = "",
    var answers: RealmList<QuizzAnswer> = RealmList(),
    var gameImages: RealmList<ImageRecord> = RealmList(),
    var userResponse: String? = null,
    var isStarted: Boolean = false,
    var isCompleted: Boolean = false,
    var isCorrect: Boolean = false,
    var pieceCount: Int = 0,
    var moveCount: Int = 0,
    var boardImagePath: String = "",
    var isGoodAnswerHidden: Boolean = false,
    var resultsType: String = "",
    var points: Int = 0,
    var updatedAt: Long = 0
) : RealmObject() {

    // Returns the first occurrence whose id equals occurrenceId, or null when none matches. A null
    // occurrenceId never matches, because every stored id is a non-null String. With duplicate
    // ids, the earliest one in list order wins.
    fun findOccurrence(occurrenceId: String?): Occurrence? = occurrences.firstOrNull { it.id == occurrenceId }

    // These are plain vals rather than const vals, so each read goes through the companion's
    // getter. The values are compared as exact, case-sensitive strings.
    companion object {
        /**
         * productType, galleryType, audioType, infoType, articleType and eventType have no branch
         * of their own in SheetNavigator.sheetFragment. They all open SheetFragment, just as an
         * empty or unknown type does.
         */
        val productType = "product"
        val galleryType = "gallery"
        val audioType = "audio"
        val infoType = "info"
        val articleType = "article"
        val eventType = "event"
        /**
         * quizzType, freeQuizzType, puzzleType and formType are the only types that
         * SheetNavigator.sheetFragment routes to a dedicated screen.
         */
        val quizzType = "quizz"
        val freeQuizzType = "free_quizz"
        val puzzleType = "puzzle"
        val formType = "form"
        val resultsMovesBeyondTen = "moves_beyond_10"
        val resultsMoves = "moves"
        val resultsChoices = "choices"
        val resultsText = "text"
        /**
         * noActionType has no branch in SheetNavigator.openSheetDetail, so a sheet with it, or
         * with an empty actionType, does nothing when its action is triggered.
         */
        val noActionType = "none"
        val phoneActionType = "phone"
        val emailActionType = "email"
        val webActionType = "web"
        val mapActionType = "map"
    }
}
