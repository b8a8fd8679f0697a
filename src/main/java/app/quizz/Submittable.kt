/*
 * Contract for quiz screens that submit the current answer.
 */
package app.quizz

interface Submittable {
    fun submit()
}
